package com.bravano.vvportal.exception;

import java.io.IOException;

/**
 * Thrown by the file tools when external storage is not mounted, so no book, page or token file
 * can be reached. An IOException, because the PDF parsing path declares only IOException around
 * the calls that throw it.
 */
public class SdCardNotMountException extends IOException {

    public SdCardNotMountException() {
        super("sd card is not mounted");
    }

    public SdCardNotMountException(String message) {
        super(message);
    }
}
