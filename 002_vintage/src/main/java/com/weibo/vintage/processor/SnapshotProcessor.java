/*
 * Stores snapshot JSON as UTF-8 files in one directory, one file per cluster or group, and reads
 * or deletes them by the same id pair. Every public method builds the path through snapshotFile,
 * so saving, reading and removing with the same ids agree on the file name.
 */
package com.weibo.vintage.processor;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * 将集群或配置分组的json保存在snapshot目录下，一个文件一份：naming为 service@cluster，
 * 配置分组（service为null）为 group；id经过url编码，含有/或#也是安全的文件名
 */
public class SnapshotProcessor {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final File snapshotDir;

    public SnapshotProcessor(String snapshotDir) {
        this.snapshotDir = new File(snapshotDir);
    }

    public void saveSnaptshot(String clusterId, String serviceId, String json) throws IOException {
        // Creating the directory on each save lets the first snapshot succeed when the directory
        // does not exist yet; Files.write then replaces any earlier content of the file.
        Files.createDirectories(snapshotDir.toPath());
        Files.write(snapshotFile(clusterId, serviceId).toPath(), json.getBytes(UTF8));
    }

    /**
     * 没有snapshot时返回null
     */
    public String getConfigInfoFromSnapshot(String clusterId, String serviceId) throws IOException {
        File file = snapshotFile(clusterId, serviceId);
        // A missing path, or a path that is a directory, gives null instead of an exception.
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), UTF8) : null;
    }

    public void removeSnapshot(String clusterId, String serviceId) throws IOException {
        Files.deleteIfExists(snapshotFile(clusterId, serviceId).toPath());
    }

    public void removeStaticsConfigInfo(String groupId) throws IOException {
        removeSnapshot(groupId, null);
    }

    private File snapshotFile(String clusterId, String serviceId) throws IOException {
        String name = URLEncoder.encode(clusterId, "UTF-8");
        if (serviceId != null) {
            // Example: service "svc" and cluster "a/b" give the name "svc@a%2Fb"; with a null
            // service only the encoded cluster id is used, which is how removeStaticsConfigInfo
            // addresses a group.
            name = URLEncoder.encode(serviceId, "UTF-8") + "@" + name;
        }
        return new File(snapshotDir, name);
    }
}
