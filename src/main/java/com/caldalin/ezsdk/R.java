package com.caldalin.ezsdk;

public final class R {
}
