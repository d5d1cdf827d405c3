/* Stand-in for the CW soft-decode engine's result callback (com.rscja.cwq.decodeapi.DecodeCallback). */
package com.rscja.cwq.decodeapi;

public interface DecodeCallback {
    void onDecodeComplete(SymbologyInfo symbologyInfo);
}
