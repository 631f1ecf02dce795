package com.tallenex.tarikkhooneh.model;

/**
 * Answer of the configs call. No field of it is read.
 */
public class ForceUpdateDto {
}
