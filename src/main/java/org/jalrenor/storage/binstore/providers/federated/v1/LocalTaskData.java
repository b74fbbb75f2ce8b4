package org.jalrenor.storage.binstore.providers.federated.v1;

import lombok.Value;

/**
 * A finished download waiting in the lazy temp dir to be imported into the local provider.
 */
@Value
public class LocalTaskData {
    String tempFileName;
    String sha1;
    String repoKey;

    /**
     * One field a line; none of them holds a line break.
     */
    public static class Serializer implements TaskSerializer<LocalTaskData> {

        @Override
        public String serialize(LocalTaskData task) {
            return String.join("\n", task.getTempFileName(), task.getSha1(), task.getRepoKey());
        }

        @Override
        public LocalTaskData deserialize(String data) {
            String[] lines = data.split("\n", -1);
            return new LocalTaskData(lines[0], lines[1], lines[2]);
        }
    }
}
