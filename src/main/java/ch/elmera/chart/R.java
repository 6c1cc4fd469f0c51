package ch.elmera.chart;

public final class R {
    private R() {}
}
