/*
 * Tracks which directories have an active transaction and, for each one, the latest operation
 * recorded per key. activate opens a directory, recordMutation adds to it only while it is active,
 * snapshotMutations copies its list out, and deactivate discards it; every method locks the
 * registry.
 */
package com.cyrinex.polaris;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class NativePersistenceTransactionRegistry {
    static final class Mutation {
        final String key;
        final String operation;

        Mutation(String key, String operation) {
            this.key = key;
            this.operation = operation;
        }
    }

    private final Map<String, LinkedHashMap<String, Mutation>> mutationsByDirectory = new LinkedHashMap<>();

    synchronized boolean activate(String directory) {
        if (mutationsByDirectory.containsKey(directory)) return false;
        mutationsByDirectory.put(directory, new LinkedHashMap<>());
        return true;
    }

    synchronized boolean isActive(String directory) {
        return mutationsByDirectory.containsKey(directory);
    }

    /**
     * Removing before putting moves a repeated key to the end, because put alone keeps an existing
     * entry's old position. Recording a, b, then a again yields b then a, with a's newer
     * operation.
     */
    synchronized boolean recordMutation(String directory, String key, String operation) {
        LinkedHashMap<String, Mutation> mutations = mutationsByDirectory.get(directory);
        if (mutations == null) return false;
        mutations.remove(key);
        mutations.put(key, new Mutation(key, operation));
        return true;
    }

    /**
     * Returns a copy that later recordings do not change, or null when the directory is not
     * active.
     */
    synchronized List<Mutation> snapshotMutations(String directory) {
        LinkedHashMap<String, Mutation> mutations = mutationsByDirectory.get(directory);
        if (mutations == null) return null;
        return new ArrayList<>(mutations.values());
    }

    synchronized void deactivate(String directory) {
        mutationsByDirectory.remove(directory);
    }
}
