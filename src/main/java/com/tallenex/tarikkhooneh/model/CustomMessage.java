package com.tallenex.tarikkhooneh.model;

/**
 * Data of the custom message call. No field of it is read.
 */
public class CustomMessage {
}
