/*
 * Immutable price record for one product or subscription offer, holding the amount, the formatted
 * text and the currency code, created through Builder and read through getters.
 */
package com.bradero.ghsdk.vending;

public class ProductInfo {
    String mFormattedPrice;
    /**
     * Price in millionths of the currency unit; for example, 4.99 is stored as 4990000.
     */
    long mPriceAmountMicros;
    String mPriceCurrencyCode;

    public String getFormattedPrice() {
        return mFormattedPrice;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    private ProductInfo(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
        mFormattedPrice = formattedPrice;
        mPriceAmountMicros = priceAmountMicros;
        mPriceCurrencyCode = priceCurrencyCode;
    }

    /**
     * Fields left unset stay null or zero in the built ProductInfo.
     */
    public static class Builder {
        String mFormattedPrice;
        long mPriceAmountMicros;
        String mPriceCurrencyCode;

        public ProductInfo build() {
            return new ProductInfo(mFormattedPrice, mPriceAmountMicros, mPriceCurrencyCode);
        }

        public Builder setFormattedPrice(String value) {
            mFormattedPrice = value;
            return this;
        }

        public Builder setPriceAmountMicros(long value) {
            mPriceAmountMicros = value;
            return this;
        }

        public Builder setPriceCurrencyCode(String value) {
            mPriceCurrencyCode = value;
            return this;
        }

    }

    public static Builder newBuilder() {
        return new Builder();
    }

}
