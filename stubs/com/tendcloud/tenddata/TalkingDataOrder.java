/*
 * Stand-in for a TalkingData order: its id, amount (in cents) and currency, shown by toString.
 */
package com.tendcloud.tenddata;

public class TalkingDataOrder {
    private final String orderId;
    private final int amount;
    private final String currency;

    private TalkingDataOrder(String orderId, int amount, String currency) {
        this.orderId = orderId;
        this.amount = amount;
        this.currency = currency;
    }

    public static TalkingDataOrder createOrder(String orderId, int amount, String currency) {
        return new TalkingDataOrder(orderId, amount, currency);
    }

    @Override
    public String toString() {
        return "order " + orderId + " " + amount + " " + currency;
    }
}
