package com.example.umer.speak;

/**
 * Main_Activity creates one of these and calls nothing on it, so it holds nothing.
 */
public class AudioSystem {
}
