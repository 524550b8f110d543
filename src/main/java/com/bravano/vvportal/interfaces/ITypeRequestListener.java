package com.bravano.vvportal.interfaces;

/**
 * Result of a request that yields several texts at once (the unzipped JSON files of a book's data zip).
 */
public interface ITypeRequestListener {

    void onResponse(String[] responseArr);

    void onError();
}
