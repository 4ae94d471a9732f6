package core.app.benchmark;

/** Asked to test the latency of a proxy group's proxies. */
public interface BenchmarkListener {
    void onBenchmark();
}
