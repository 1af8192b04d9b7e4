package app.media2;

/** Contadores das novas tentativas: tentativas usadas e número de série da tentativa agendada. */
public final class RetryCounters {
    public int attempts;
    public int count;
}
