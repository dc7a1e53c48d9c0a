package measurement.collect;

public interface DataCollector {
}
