package com.king.core.openurlsystem;

/**
 * Created with the game activity; native code calls no Java member of it.
 */
public class OpenUrlSystem {
}
