package com.tallenex.tarikkhooneh.model;

/**
 * Answer of the landing page call. No field of it is read.
 */
public class LandingDto {
}
