package com.teltario.powersaver;

public final class BuildConfig {
}
