package com.tallenex.tarikkhooneh.model;

/**
 * One item of a HamrahReciept. No field of it is read.
 */
public class HamrahItem {
}
