/*
 * Stacks three repositories behind one get/set/delete API: a local cache, a snapshot under the
 * configured snapshot directory, and the caller's remote repository. get tries the local cache,
 * then the snapshot if its sign matches the remote's, then the remote with retries, then the
 * snapshot as a fallback when switchers allow. Remote values are queued in dumpSnapshotMap and
 * reach the snapshot only through the periodic task that startCacheDumpSnapshot starts. load and
 * syncLocal copy snapshot keys into other tiers page by page, picking the source by the
 * consistency level.
 */
package com.weibo.vintage.repository;

import cn.sina.api.commons.util.StatLog;

import com.weibo.vintage.exception.ExcepFactor;
import com.weibo.vintage.exception.VintageException;
import com.weibo.vintage.model.NamingServiceCluster;
import com.weibo.vintage.model.StaticsConfigMap;
import com.weibo.vintage.processor.SnapshotProcessor;
import com.weibo.vintage.utils.RetryStrategy;
import com.weibo.vintage.utils.SwitcherUtils;
import com.weibo.vintage.utils.VintageConfigWrapper;
import com.weibo.vintage.utils.VintageLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DataRepositoryFactory<T> {
	/**
	 * Read only by load to pick source and targets; the three-argument constructor uses server.
	 */
	private DataConsistenceLevel consistenceLevel;
	// 批量同步条数
	private static final int SYNC_COUNT_ONCE 			= 100;
	// 最大重试次数
	private static final int MAX_RETRY_TIMES 			= 3;
	// snapshot dump 延迟时间
	private static final int SNAPSHOT_DUMP_DELAY 		= 5 * 1000;
	// 同步数据超过10秒告警
	private static final int LOAD_WARNNING_TIME 		= 10 * 1000;
	/**
	 * localCache and snapshot are built by the constructor, while remote comes from the caller.
	 */
	private DataRepository<T> localCache;
	private DataRepository<T> snapshot;
	private DataRepository<T> remote;
	// 用于缓存延迟写入snapshot数据
	private ConcurrentMap<String, T> dumpSnapshotMap = new ConcurrentHashMap<String, T>();
	// 用于维护延迟写入snapshot数据的线程池
	private ThreadPoolExecutor dumpSnapshotThreadPool = new ThreadPoolExecutor(10, 100, 1, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(100000));
	/**
	 * Runs cacheDump; it is started only by startCacheDumpSnapshot and is shut down together with
	 * the dump pool.
	 */
	private ScheduledExecutorService scheduleProxy = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Supplied by the caller and keyed like the data: get records matched snapshot signs here, and
	 * setCache copies a key's sign onto NamingServiceCluster and StaticsConfigMap values.
	 */
	private ConcurrentHashMap<String, String> signMap;

	public DataRepositoryFactory(DataRepository<T> remote,
			VintageConfigWrapper configWrapper,
			ConcurrentHashMap<String, String> signMap) {
		this(DataConsistenceLevel.server, remote, configWrapper, signMap);
	}

	/**
	 * The snapshot is built over configWrapper's snapshot directory, and the dump pool is
	 * registered for statistics before any dump runs.
	 */
	public DataRepositoryFactory(final DataConsistenceLevel consistenceLevel,
			DataRepository<T> remote, VintageConfigWrapper configWrapper,
			ConcurrentHashMap<String, String> signMap) {
		this.consistenceLevel = consistenceLevel;
		this.localCache = new LocalCacheRepository<T>();
		this.snapshot = new SnapshotRepository<T>(new SnapshotProcessor(configWrapper.getSnapshorDir()));
		this.remote   = remote;
		this.signMap = signMap;
		StatLog.registerExecutor("DUMP_SNAPSHOT_THREAD_POOL", dumpSnapshotThreadPool);
	}

	/**
	 * The first scan runs SNAPSHOT_DUMP_DELAY (5 s) after the call and each later one interval ms
	 * after the previous ends; while the snapshotPrcocessor switcher is closed, scans are skipped
	 * and queued values stay in dumpSnapshotMap.
	 */
	public void startCacheDumpSnapshot(long interval) {
		scheduleProxy.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				if (SwitcherUtils.switcherIsOpen("feature.configserver.snapshotPrcocessor")) {
					VintageLogger.debug("执行扫描线程");
					cacheDump();
				}
			}
		}, SNAPSHOT_DUMP_DELAY, interval, TimeUnit.MILLISECONDS);
	}

	public void stopCacheDumpSnapshot() {
		scheduleProxy.shutdown();
		dumpSnapshotThreadPool.shutdown();
	}

	/**
	 * Each key is removed before its write is submitted, so a value queued again meanwhile waits
	 * for the next scan. The pool keeps 10 threads and grows toward 100 only once its 100000-slot
	 * queue is full; a rejected submit ends the scan in the catch, leaving unvisited keys for the
	 * next run.
	 */
	private void cacheDump() {
		try {
			if (dumpSnapshotMap.isEmpty()) { return; }
			Set<String> keys = dumpSnapshotMap.keySet();
			Iterator<String> it = keys.iterator();
			while (it.hasNext()) {
				final String key = it.next();
				final T value = dumpSnapshotMap.remove(key);
				dumpSnapshotThreadPool.execute(new Runnable() {
					private final String cunrrentKey = key;
					private final T currentValue = value;

					public void run() {
						setSnapshot(cunrrentKey, currentValue);
					}
				});
			}
		} catch (Exception ex) {
			VintageLogger.error(new StringBuilder(64).append(
					"schedule cache dump to snapshot failed"), ex);
		}
	}

	/**
	 * A cache hit returns at once; every later path that finds a value stores it through setCache,
	 * so the next get for the key stops here.
	 */
	public T get(String key) {
		T value = localCache.get(key);
		if (value != null) {
			VintageLogger.info("get data from localCache success, key=" + key
					+ " value=" + value);
			return value;
		} else {
			VintageLogger.info("get data from localCache failed, key=" + key);
		}

		/** check snapshot sign */
		String snapshotSign = null;
		// The snapshot sign is read only with the snapshotPrcocessor switcher open, and
		// remote.getSign runs only when that sign is non-null; on a match the snapshot result is
		// returned even if null, without asking the remote.
		if (SwitcherUtils.switcherIsOpen("feature.configserver.snapshotPrcocessor")) {
			snapshotSign = snapshot.getSign(key);
		}
		if (snapshotSign != null && snapshotSign.equals(remote.getSign(key))) {
			value = snapshot.get(key);
			if (value != null) {
				VintageLogger.info("snapshot is consistent with remote server"
						+ ", get data from snapshot, key=" + key + " value="
						+ value);
				// The sign is recorded before setCache so setCache stamps it onto the value;
				// isFromSnapshot true keeps it out of the dump queue.
				signMap.put(key, snapshotSign);
				setCache(key, value, true);
			} else {
				VintageLogger.info("snapshot is consistent with remote server"
						+ ", but get data from snapshot failed, key=" + key
						+ " value=" + value);
			}
			return value;
		}

		/** try get from remote server */
		VintageException ve = null;
		int currentRetryCount = 0;
		// At most MAX_RETRY_TIMES (3) attempts, and a null return uses up an attempt just as a
		// VintageException does. Only VintageException is caught, so other exceptions leave get
		// immediately; ve keeps the last one for the error factor below.
		while (currentRetryCount < MAX_RETRY_TIMES && value == null) {
			currentRetryCount++;
			// retry 3 times
			try {
				value = remote.get(key);
			} catch (VintageException e) {
				ve = e;
				VintageLogger.info("get data from remote failed: "
						+ e.getFactor().getErrorMsg() + "retry...");
				value = null;
			}
		}
		if (value != null) {
			VintageLogger.info("get data from remote server success, key="
					+ key + " value=" + value + " retry "
					+ currentRetryCount + " times");
			// isFromSnapshot false queues the remote value for the next snapshot dump.
			setCache(key, value, false);
		} else {
			VintageLogger
					.info("get data from remote server failed, retry "
							+ currentRetryCount + " times");
		}
		
		/** remote server is invalid, try get from snapshot */
		if (value == null) {
			// Fallback needs both switchers open; otherwise, or when the snapshot has nothing, the
			// exception carries the last remote error's factor, or E_SERVICE_UNAVAILABLE when the
			// remote only returned null.
			if (SwitcherUtils.switcherIsOpen("feature.configserver.snapshotPrcocessor")
					&& SwitcherUtils.switcherIsOpen("feature.configserver.snapshotDisasterTolerant")) {
				value = snapshot.get(key);
				if (value == null) {
					VintageLogger.info("remote server is invalid, but get data from snapshot failed"
							+ ", key=" + key + " value=" + value);
					ExcepFactor exfactor = ve == null ? ExcepFactor.E_SERVICE_UNAVAILABLE
							: ve.getFactor();
					throw new VintageException(exfactor,
							"get from server failed, get data from snapshot failed!");
				}
				// ConcurrentHashMap does not accept null values
				if (snapshotSign != null) {
					signMap.put(key, snapshotSign);
				}
				setCache(key, value, true);
				VintageLogger.info("remote server is invalid, get data from snapshot success"
						+ ", key=" + key + " value=" + value);
			} else {
				ExcepFactor exfactor = ve == null ? ExcepFactor.E_SERVICE_UNAVAILABLE
						: ve.getFactor();
				throw new VintageException(exfactor, "get data failed!");
			}
		}
		return value;
	}

	/**
	 * The remote is written first and the cache only on success; isFromSnapshot true means values
	 * set here are not queued for the snapshot.
	 */
	public boolean set(String key, T value) {
		boolean isSuccess = remote.set(key, value);
		if (isSuccess) {
			setCache(key, value, true);
		} else {
			VintageLogger.error("set data to remote server failed, key=" + key + " value=" + value);
		}
		return isSuccess;
	}

	/**
	 * Sets the key's current sign from signMap on NamingServiceCluster and StaticsConfigMap
	 * values, changing the passed object. A successful non-snapshot write replaces any value
	 * already queued for the key, so a dump writes only the latest.
	 */
	public boolean setCache(String key, T value, boolean isFromSnapshot) {
		if(value instanceof NamingServiceCluster) {
			((NamingServiceCluster)value).setSign(signMap.get(key));
		} else if(value instanceof StaticsConfigMap) {
			((StaticsConfigMap)value).setSign(signMap.get(key));
		}
		boolean isSuccess = localCache.set(key, value);
		if (isSuccess) {
			VintageLogger.info("set data to local cache, key=" + key + " value=" + value);
			
			if (!isFromSnapshot) {
				dumpSnapshotMap.put(key, value);
			}
		} else {
			VintageLogger.error("set data to local cache failed, key=" + key + " value=" + value);
		}
		
		return isSuccess;
	}

	private boolean setSnapshot(String key, T value) {
		boolean isSuccess = snapshot.set(key, value);
		if (isSuccess) {
			VintageLogger.info("set data to snapshot, key=" + key + " value=" + value);
		} else {
			VintageLogger.error("set data to snapshot failed, key=" + key + " value=" + value);
		}
		return isSuccess;
	}

	/**
	 * Local tiers are cleared only after the remote delete succeeds, and the result then is
	 * deleteLocal's.
	 */
	public boolean delete(String key) {
		boolean isSuccess = remote.delete(key);
		if (isSuccess) {
			VintageLogger.error("delete from remote server, key=" + key);
			isSuccess =  deleteLocal(key);
		} else {
			VintageLogger.error("delete from remote server failed, key=" + key);
		}
		return isSuccess;
	}

	/**
	 * Clears the cache, then the snapshot; if the cache delete fails the snapshot is left alone,
	 * and the result is that of the last step run.
	 */
	public boolean deleteLocal(String key) {
		boolean isSuccess = localCache.delete(key);
		if (isSuccess) {
			VintageLogger.info("delete from local cache, key=" + key);
			isSuccess = snapshot.delete(key);
			if (isSuccess) {
				VintageLogger.info("delete from snapshot, key=" + key);
			} else {
				VintageLogger.error("delete from snapshot failed, key=" + key);
			}
		} else {
			VintageLogger.error("delete from local cache failed, key=" + key);
		}
		return isSuccess;
	}

	/**
	 * Once prepare passes and the snapshot has keys: local copies snapshot values into the local
	 * cache; server refreshes snapshot and cache from the remote for each snapshot key and fails
	 * if a remote read throws; snapshot does the same but keeps the snapshot value when a remote
	 * read throws. An empty snapshot counts as success.
	 */
	public boolean load() {
		// 首先检查数据源是否可用
		if (!prepare()) {
			VintageLogger.error("data repository load data failed");
			return false;
		}
		// 校验snapshot数据是否为空
		if (snapshot.size() <= 0) { return true; }
		List<DataRepository<T>> targets = new ArrayList<DataRepository<T>>();
		// 判断同步级别是否为local
		if (this.consistenceLevel == DataConsistenceLevel.local) {
			targets.add(localCache);
			return syncData(snapshot, snapshot, targets, true);
		}
		targets.add(snapshot);
		targets.add(localCache);
		// 判断同步级别是否为server
		if (this.consistenceLevel == DataConsistenceLevel.server) {
			return syncData(snapshot, remote, targets, false);
		}
		// 默认同步级别为snapshot
		return syncData(snapshot, remote, targets, true);
	}
	
	/**
	 * A dead snapshot gets one tryRepair call, whose result decides whether load continues.
	 */
	private boolean prepare() {
		boolean isSuccess = true;
		if (!snapshot.isAlive()) {
			isSuccess = snapshot.tryRepair();
		}
		return isSuccess;
	}

	/**
	 * Reloads the local cache from the snapshot without load's prepare and empty checks; since
	 * based and source are the same repository, acceptSourceFailed has no effect.
	 */
	public boolean syncLocal() {
		List<DataRepository<T>> targets = new ArrayList<DataRepository<T>>();
		targets.add(localCache);
		return syncData(snapshot, snapshot, targets, false);
	}
	
	/*
	 * 将source中的数据同步到targets中,当source中数据为空则删除targets中对应的数据
	 * @param based threshold，以based的size作为基准
	 * @param source 以based的key为基准，从source中取数据，若为空，则删除targets对应的数据
	 * @param targets 以based的key为基准，更新targets中对应的数据
	 * @return 返回同步是否成功
	 */
	private boolean syncData(final DataRepository<T> based,
			final DataRepository<T> source, final List<DataRepository<T>> targets,
			final boolean acceptSourceFailed) {
		// Missing targets are logged but count as success, as does a size of 0; only a failed size
		// lookup (-1) fails the sync.
		if (targets == null || targets.size() == 0) {
			VintageLogger.error("data repository sync data failed, target is null");
			return true;
		}
		// 获取需要同步数据的size
		final String repositoryInfo = "from " + source.toString() + " to " + targets.toString()
									  + " based " + based.toString();
		int syncCount = getSyncCount(based, repositoryInfo);
		if (syncCount == 0) {
			VintageLogger.info("data repository success sync data, " + repositoryInfo + ", no items to sync because " + based.toString() + " is null");
			return true;
		} else if (syncCount < 0) {
			return false;
		} else {
			VintageLogger.info("data repository start sync data, " + repositoryInfo + " size=" + syncCount);
		}
		return loopSyncData(based, source, targets, acceptSourceFailed, syncCount);
	}
	
	/*
	 * 获取based中key的size
	 * @param repositoryInfo 存储器相关信息
	 * @return 返回based中key的size，-1表示获取失败
	 */
	private int getSyncCount(final DataRepository<T> based, String repositoryInfo) {
		// based.size() goes through RetryStrategy with MAX_RETRY_TIMES; a non-positive size
		// becomes 0, and only an exception gives -1.
		int syncCount = 0;
		try {
			syncCount = RetryStrategy.retryUntilSuccess(new Callable<Integer>() {
				@Override
				public Integer call() throws Exception {
					return based.size();
				}
			}, MAX_RETRY_TIMES, 0);
			if (syncCount <= 0) { syncCount = 0; }
		} catch (Exception e) {
			VintageLogger.error("data repository sync data get sync size failed, " + repositoryInfo, e);
			syncCount = -1;
		}
		return syncCount;
	}
	
	/*
	 * 批量拉取数据,并同步到target repository中
	 */
	private boolean loopSyncData(final DataRepository<T> based,
			final DataRepository<T> source, final List<DataRepository<T>> targets,
			final boolean acceptSourceFailed, final int syncCount) {
		// Pages through based SYNC_COUNT_ONCE keys at a time until a null or empty page, and
		// syncCount appears only in logs. Example: 250 keys are read at cursors 0, 100, 200 and
		// 250, and the empty fourth page ends the loop.
		int cursor = 0;
		final String repositoryInfo = "from " + source.toString() + " to " + targets.toString()
									  + " based " + based.toString();
		final StringBuilder logInfo = new StringBuilder();
		// 统计同步开销时间
		long startTime = System.currentTimeMillis();
		// loop
		while(true) {
			Map<String, T> data = null;
			try {
				// cursor要作为内部类参数，在循环里使用final无法递增
				final int curCursor = cursor;
				data = RetryStrategy.retryUntilSuccess(new Callable<Map<String, T>>() {
					@Override
					public Map<String, T> call() throws Exception {
						VintageLogger.info("data repository sync data loop data," + repositoryInfo 
											+ " total=" + syncCount + " cursor=" + curCursor);
						return based.loop(curCursor, SYNC_COUNT_ONCE);
					}
				}, MAX_RETRY_TIMES, 0);
			} catch (Exception e) {
				VintageLogger.error("data repository sync data loop data failed, " + repositoryInfo, e);
				return false;
			}
			if (data == null || data.size() <= 0) { break; }
			// 将数据取出更新
			try {
				for (final Map.Entry<String, T> entry : data.entrySet()) {
					// Each entry is retried as a whole, so a retry rewrites targets already
					// updated; if it still fails, the sync returns false with earlier entries
					// already applied.
					RetryStrategy.retryUntilSuccess(new Callable<Boolean>() {
						@Override
						public Boolean call() throws Exception {
							T sourceData = entry.getValue();
							// 若基准数据在需要拉取的数据源中，则可以忽略从原数据源获取数据的过程
							if (!based.equals(source)) {
								try {
									sourceData = source.get(entry.getKey());
								} catch (Exception e) {
									// With acceptSourceFailed the key keeps the based data.
									if (!acceptSourceFailed) { throw e; }
								}
							}
							// 循环target更新数据
							for (DataRepository<T> target : targets) {
								if (sourceData != null) {
									target.set(entry.getKey(), sourceData);
									logInfo.append("[" + target + " update key=" + entry.getKey() + "]");
								} else {
									target.delete(entry.getKey());
									logInfo.append("[" + target + " remove key=" + entry.getKey() + "]");
								}
							}
							return true;
						}
					}, MAX_RETRY_TIMES, 0);
				}
			} catch (Exception e) {
				VintageLogger.error("data repository sync data failed, " + repositoryInfo, e);
				return false;
			}
			// Advancing by the returned size rather than SYNC_COUNT_ONCE places the next read
			// right after a short page.
			cursor += data.size();
		}
		// 检查并计算同步总共开销时间
		long endTime = System.currentTimeMillis();
		long interval = endTime - startTime;
		VintageLogger.info("data repository success sync data, " + repositoryInfo 
							+ " size=" + syncCount + " time=" + interval + " details=" + logInfo.toString());
		// A sync slower than LOAD_WARNNING_TIME (10 s) only adds a warning and still reports
		// success.
		if (interval > LOAD_WARNNING_TIME) {
			VintageLogger.warn("data repository sync data too slow, time=" + interval);
		}
		return true;
	}
}
