package org.jalrenor.storage.binstore.providers.eventual.cluster;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.storage.binstore.config.model.Param;

/**
 * Thin wrapper on the eventual provider access the provider configuration
 */
public class EventualConfig {

    // The eventual provider parameter names
    public enum ParamEnum {
        // If the dataDir param is blank it will default to the baseDataDir.
        dataDir,
        /**
         * Used only as the fallback when dataDir is blank.
         */
        baseDataDir,
        // Period in milliseconds for adding new workers - 5 minutes by default
        addStalePeriod,
        // Max workers that can be running at any point in time.
        maxWorkers,
        // The interval the dispatcher thread will wake up and try to fill in workers.
        dispatcherInterval,
        // The interval an active worker will pause between two "ping" requests. Used for adding a new worker.
        // Also for checking the filesystem for new stored/deleted files when the queue is empty.
        checkPeriod,
        // If true - won't schedule workers to heal
        passThrough
    }

    private Map<String, String> params;

    /**
     * Collectors.toMap throws IllegalStateException on a duplicate param name and
     * NullPointerException on a null value. Lookups use the ParamEnum names, so names must match
     * exactly.
     */
    EventualConfig(Set<Param> params) {
        // All params are stored in a map where their string value is accessed by their name.
        this.params = params.stream().collect(Collectors.toMap(Param::getName, Param::getValue));
    }

    /**
     * A blank dataDir falls back to baseDataDir. If both are blank, this throws an error that
     * names dataDir.
     */
    public String getDataDir() {
        String dataDir = params.get(ParamEnum.dataDir.name());
        if (StringUtils.isBlank(dataDir)) {
            dataDir = params.get(ParamEnum.baseDataDir.name());
        }
        assertParam(ParamEnum.dataDir.name(), dataDir);
        return dataDir;
    }

    long getAddStalePeriod() {
        // The default 300000 ms is 5 minutes. A non-numeric value throws NumberFormatException
        // here, not at construction.
        return Long.parseLong(params.getOrDefault(ParamEnum.addStalePeriod.name(), "300000"));
    }

    int getMaxWorkers() {
        return Integer.parseInt(params.getOrDefault(ParamEnum.maxWorkers.name(), "5"));
    }

    long getDispatcherInterval() {
        // The default is 1000 ms, which is 1 second.
        return Long.parseLong(params.getOrDefault(ParamEnum.dispatcherInterval.name(), "1000"));
    }

    long getActiveCheckPeriod() {
        // The default is 15000 ms, which is 15 seconds.
        return Long.parseLong(params.getOrDefault(ParamEnum.checkPeriod.name(), "15000"));
    }

    boolean isPassThrough() {
        // Any value other than "true" (in any case) reads as false.
        return Boolean.parseBoolean(params.getOrDefault(ParamEnum.passThrough.name(), "false"));
    }

    private void assertParam(String name, String value) {
        if (StringUtils.isBlank(value)) {
            throw new IllegalStateException("Missing mandatory param: " + name);
        }
    }

}
