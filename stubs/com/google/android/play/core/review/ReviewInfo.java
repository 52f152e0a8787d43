/* Stand-in for Play in-app review: a granted review flow. */
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
