/*
 * Stand-in for the CW soft-decode engine's factory (com.rscja.cwq.decodeapi.DecoderFactory):
 * hands out the one Decoder.
 */
package com.rscja.cwq.decodeapi;

public class DecoderFactory {
    private static final DecoderFactory instance = new DecoderFactory();
    private final Decoder decoder = new Decoder();

    public static DecoderFactory getInstance() {
        return instance;
    }

    public Decoder getBarcodeDecoder() {
        return decoder;
    }
}
