/*
 * Two mutable ints with no methods. Holders change them directly.
 */
package app.media2;

/** Contadores das novas tentativas: a = tentativas usadas, b = número de série da tentativa agendada. */
public final class RetryCounters {
    public int a;
    public int b;
}
