package com.belteren.postil.utils;

/**
 * What a barcode scan gave back
 */
public final class IntentResult {

    private final String contents;

    /**
     * Package-private, so only IntentIntegrator.parseActivityResult makes these.
     */
    IntentResult(String contents) {
        this.contents = contents;
    }

    /**
     * @return the scanned text, or null when the scan was cancelled
     */
    public String getContents() {
        return contents;
    }
}
