package com.tallenex.tarikkhooneh.model;

/**
 * Answer of the landing page list call. No field of it is read.
 */
public class LandingDtonew {
}
