package analytics;

/** The analytics instance that {@link AnalyticsImpl#initialize} hands out. */
public interface Analytics {}
