package com.zalveto.bili;

/**
 * How the player plays tracks. STREAM plays each track from its source.
 */
public enum PlayerType {
    STREAM
}
