package com.evrazo.babk.music;

// the screen's binding to the download cache; Audio617636 only holds and clears it
public class CacheBinding {
}
