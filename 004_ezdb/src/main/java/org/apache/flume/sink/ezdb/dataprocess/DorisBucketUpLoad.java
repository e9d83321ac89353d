/*
 * Buffers JSON rows from a Flume sink as SQL text and writes them through JDBC connections from
 * DataSourceUtil. Tables in tbSchema get one full insert statement per row in the shared dataList.
 * Tables in tb2SchemaArr get value tuples in a per-table queue in insertQueueMap, which are later
 * joined into one multi-row insert. A queue reaching an exact multiple of batchSize triggers
 * eventDataprocess, and scheduleDataprocess flushes every queue each rollschedule seconds. Both
 * flushes drain with poll, so each buffered row is taken by one flush, and rows whose write throws
 * SQLException are put back for a later flush.
 */
package org.apache.flume.sink.ezdb.dataprocess;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.flume.sink.ezdb.doris.util.DataSourceUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DorisBucketUpLoad {
    private static final Logger LOG = LoggerFactory.getLogger(DorisBucketUpLoad.class);
    //批量大小
    private static Integer batchSize = 1000;
    //线程调度时间
    private static Integer rollschedule = 30;
    private final Integer dbBatchByteSize = 1024 * 1024;


    //数据队列
    private static Map<String, ConcurrentLinkedQueue<String>> insertQueueMap = new ConcurrentHashMap<>();


    /**
     * Runs the timed flush registered by scheduleDataprocess; the counter gives each created
     * thread a distinct numbered name.
     */
    private static ScheduledExecutorService mysqlSchedulePool = Executors.newScheduledThreadPool(10, new ThreadFactory() {
        AtomicInteger counter = new AtomicInteger();

        public Thread newThread(Runnable r) {
            return new Thread(r, "ezviz insert data2 doris time sch ---------" + counter.incrementAndGet());
        }
    });

    /**
     * Runs the batch-triggered flushes from eventDataprocess; the submitting sink thread still
     * waits on them.
     */
    private static ExecutorService eventSchedulePool = Executors.newFixedThreadPool(20);
    /**
     * Complete single-row insert statements for all tbSchema tables together, run as one JDBC
     * batch by dataListProcess.
     */
    private static ConcurrentLinkedQueue<String> dataList = new ConcurrentLinkedQueue<>();

    /**
     * Tables that use the statement-per-row path; an empty column list means every key of the
     * incoming JSON becomes a column.
     */
    public static Map<String, List<String>> tbSchema = new ConcurrentHashMap<>();
    /**
     * Column order for the tuple path; values are emitted in exactly this order, and the flushed
     * insert names no columns, so it has to follow the table's own column order.
     */
    public static Map<String, String[]> tb2SchemaArr = new ConcurrentHashMap<>();

    /**
     * 数据入mysql
     *
     * @param topicName
     * @param dataStr
     * @return
     */
    public static Integer uploadData2Mysql(String topicName, String dataStr) {
        // Delegates to the statement path; the returned dataList size is what DorisSink compares
        // with its queue limit.
        return collectionData2SqlQueue(topicName, dataStr);
    }


    /**
     * 1.将数据写入队列
     * 2.数据达到批处理规模后提交 执行
     *
     * @param tabName
     * @param lineData
     * @return
     */
    public static Integer collectionData2SqlOnce(String tabName, String lineData) {
        ConcurrentLinkedQueue<String> batchQueue;
        // Null or empty input and tables absent from tb2SchemaArr return 0 without buffering
        // anything.
        try {
            //jdbc
            if (null == tabName || null == lineData || lineData.length() < 1 || !tb2SchemaArr.containsKey(tabName)) {
                LOG.info("doris  insert error ----------" + tabName);
                return 0;
            }
            //将collection 转换为 doris 数据库语句
            JSONObject dataObject = JSON.parseObject(lineData);

            if (tb2SchemaArr.get(tabName) != null && tb2SchemaArr.get(tabName).length > 0) {
                //采用严格校验
                String[] schemaArr = tb2SchemaArr.get(tabName);
                StringBuilder innerbuilder = new StringBuilder();
                innerbuilder.append("(");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String thisdate = sdf.format(new Date());
                // flush_dt takes create_time when present, else the current time, so a schema
                // column named flush_dt picks up this value.
                dataObject.put("flush_dt", dataObject.get("create_time") != null ? dataObject.get("create_time").toString() : thisdate);
                for (String cols : schemaArr) {
                    // Every value is quoted and escaped, so numbers go out as strings, e.g.
                    // {"a":1,"b":"it's"} with columns a,b gives ('1','it\'s'), and a missing
                    // column gives ''.
                    innerbuilder.append("'").append(dataObject.get(cols) == null ? "" : escapeSqlLiteral(dataObject.get(cols).toString())).append("',");
                }
                // Swaps the last comma for ')' and appends ','; the flush later removes only the
                // final tuple's comma.
                innerbuilder.deleteCharAt(innerbuilder.length() - 1).append("),");
                insertQueueMap.computeIfAbsent(tabName, k -> new ConcurrentLinkedQueue<>()).add(innerbuilder.toString());
            } else {
                LOG.error(" systemName  not  initialization  success  please check config file  ");
            }

            batchQueue = insertQueueMap.get(tabName);
            // Fires only when the size lands on an exact multiple, e.g. with batchSize 1000 at the
            // 1000th and 2000th row; other sizes wait for the timer.
            if (batchQueue.size() > 0 && (batchQueue.size() % batchSize == 0)) {
                eventDataprocess(tabName);
            }
            // Returns this table's queue size, while the error path returns dataList's size.
            return batchQueue.size();
        } catch (Exception e) {
            LOG.error(" 插入队列失败 :", e);
            return dataList.size();
        }
    }


    /**
     * 数据采集批量处理 响应 flume sink
     *
     * @param tabName
     * @param lineData
     * @return
     */
    private static Integer collectionData2SqlQueue(String tabName, String lineData) {
        // Null or empty input and tables not in tbSchema return 0 without buffering.
        try {
            //jdbc
            if (null == tabName || null == lineData || lineData.length() < 1 || !tbSchema.containsKey(tabName)) {
                LOG.info("sysName not  in insert range----------" + tabName);
                return 0;
            }
            //将collection 转换为 doris 数据库语句
            JSONObject dataObject = JSON.parseObject(lineData);
            Map dataMap = new HashMap();
            List<String> oneData = new ArrayList<>();

            // With configured columns only those keys are taken, and a missing key becomes the
            // text 'null' through String.valueOf; otherwise every JSON key is copied.
            if (tbSchema.get(tabName) != null && tbSchema.get(tabName).size() > 0) {
                //采用严格校验
                List<String> schemaArr = tbSchema.get(tabName);
                for (String key : schemaArr) {
                    dataMap.put(key, dataObject.get(key));
                    oneData.add(key);
                }
            } else if (dataObject.keySet().size() > 0) {
                //默认接受参数不解析
                for (Map.Entry<String, Object> entry : dataObject.entrySet()) {
                    dataMap.put(entry.getKey(), entry.getValue());
                    oneData.add(entry.getKey());
                }
            }

            StringBuffer sb = new StringBuffer();
            sb.append("insert into " + tabName + "(");
            for (String k : oneData) {
                // Backticks inside a column name are doubled so it stays one quoted identifier,
                // e.g. a`b becomes `a``b`.
                sb.append("`").append(k.replace("`", "``")).append("`,");
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append(") values (");
            for (String k : oneData) {
                sb.append("'").append(escapeSqlLiteral(String.valueOf(dataMap.get(k)))).append("',");
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append(")");
            DorisBucketUpLoad.dataList.add(sb.toString());
            // The multiple test counts statements of all tbSchema tables together, so a row of one
            // table can trigger the flush that is passed its name.
            if (DorisBucketUpLoad.dataList.size() > 0 && (DorisBucketUpLoad.dataList.size() % batchSize == 0)) {
                eventDataprocess(tabName);
            }
            return dataList.size();
        } catch (Exception e) {
            LOG.error(" 插入队列失败 :", e);
            return dataList.size();
        } finally {
            // A return in finally decides the result in every path, including after the try's own
            // return.
            return dataList.size();
        }
    }


    /**
     * Backslash-escapes backslash, single quote, double quote and NUL for use inside a
     * single-quoted literal, e.g. a'b\c becomes a\'b\\c; other characters pass through.
     */
    private static String escapeSqlLiteral(String value) {
        StringBuilder escaped = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    escaped.append("\\\\");
                    break;
                case '\'':
                    escaped.append("\\'");
                    break;
                case '"':
                    escaped.append("\\\"");
                    break;
                case '\0':
                    escaped.append("\\0");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * 达到批量  处理
     *
     * @param systemName
     */
    private static void eventDataprocess(String systemName) {
        // The task first runs every queued single-row statement, then sends the named table's
        // tuple queue as one multi-row insert.
        Future<?> future = eventSchedulePool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    dataListProcess();
                    // A table that never buffered a tuple gets an empty throwaway queue, so
                    // nothing is sent for it.
                    ConcurrentLinkedQueue<String> batchQueue = insertQueueMap.getOrDefault(systemName, new ConcurrentLinkedQueue<>());
                    List<String> polled = new ArrayList<>();
                    StringBuffer sqlsb = new StringBuffer();
                    sqlsb.append("insert into " + systemName + " values ");
                    LOG.info("event 事件触发器工作开始执行---" + systemName + " queue size " + batchQueue.size());
                    String lineData;
                    // Polling means a concurrent timed flush cannot take the same tuple twice;
                    // rows added meanwhile may land in either flush.
                    while ((lineData = batchQueue.poll()) != null) {
                        polled.add(lineData);
                        sqlsb.append(lineData);
                    }
                    // Removes the final tuple's trailing comma; when nothing was polled it trims
                    // the prefix instead, and that text is never executed.
                    sqlsb.deleteCharAt(sqlsb.length() - 1);
                    if (!polled.isEmpty()) {
                        try (Connection connection = DataSourceUtil.getMysqlConnection();
                             Statement stat = connection.createStatement()) {
                            // Autocommit off plus an explicit commit makes the multi-row insert
                            // one transaction; on SQLException the polled tuples go back to the
                            // queue tail.
                            connection.setAutoCommit(false);
                            stat.execute(sqlsb.toString());
                            connection.commit();
                        } catch (SQLException e) {
                            LOG.error("insert error MSG:" + e.getMessage());
                            e.printStackTrace();
                            // 入库失败的数据放回队列, 下次重试
                            batchQueue.addAll(polled);
                        }
                    }
                    LOG.info("event 事件触发器工作完成后---" + dataList.size());
                } catch (Exception e) {
                    LOG.error("event evnt 2 db error", e);
                }
            }
        });
        try {
            // The calling sink thread blocks up to 10 seconds; on timeout the task keeps running
            // in the pool and the caller moves on.
            future.get(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }

    }

    //定时线程


    public static void scheduleDataprocess() {
        // Registers a task that starts at once and repeats every rollschedule seconds; each
        // further call registers another such task.
        mysqlSchedulePool.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Walks a ConcurrentHashMap view, so a table added during the pass may or may not
                // be visited.
                for (Map.Entry<String, ConcurrentLinkedQueue<String>> mapjob : insertQueueMap.entrySet()) {
                    try {

                        String systemName = mapjob.getKey();
                        ConcurrentLinkedQueue<String> batchQueue = insertQueueMap.get(systemName);
                        List<String> polled = new ArrayList<>();
                        StringBuffer sqlsb = new StringBuffer();
                        sqlsb.append("insert into " + systemName + " values ");
                        LOG.info("event 时间触发器工作开始执行---" + systemName + "  queue size " + batchQueue.size());
                        String lineData;
                        while ((lineData = batchQueue.poll()) != null) {
                            polled.add(lineData);
                            sqlsb.append(lineData);
                        }
                        sqlsb.deleteCharAt(sqlsb.length() - 1);
                        if (!polled.isEmpty()) {
                            try (Connection connection = DataSourceUtil.getMysqlConnection();
                                 Statement stat = connection.createStatement()) {
                                connection.setAutoCommit(false);
                                stat.execute(sqlsb.toString());
                                connection.commit();
                            } catch (SQLException e) {
                                LOG.error("insert error MSG:" + e.getMessage());
                                e.printStackTrace();
                                // 入库失败的数据放回队列, 下次重试
                                batchQueue.addAll(polled);
                            }
                        }
                        LOG.info("event 事件触发器工作完成后---" + dataList.size());
                    } catch (Exception e) {
                        LOG.error("event evnt 2 db error", e);
                    }
                }
                // Statement-path rows are flushed after all tuple queues on every run, even when
                // insertQueueMap is empty.
                dataListProcess();
            }
        }, 0, rollschedule, TimeUnit.SECONDS);
    }

    /**
     * 执行并提交 dataList 中排队的 insert 语句
     */
    private static void dataListProcess() {
        // Nothing is queued, so no connection is opened.
        if (dataList.isEmpty()) {
            return;
        }
        List<String> polled = new ArrayList<>();
        try (Connection connection = DataSourceUtil.getMysqlConnection();
             Statement stat = connection.createStatement()) {
            connection.setAutoCommit(false);
            String sql;
            // Every statement present at this moment goes into one JDBC batch and one commit; on
            // SQLException all polled statements are queued again.
            while ((sql = dataList.poll()) != null) {
                polled.add(sql);
                stat.addBatch(sql);
            }
            stat.executeBatch();
            connection.commit();
        } catch (SQLException e) {
            LOG.error("insert error MSG:" + e.getMessage());
            // 入库失败的语句放回队列, 下次重试
            dataList.addAll(polled);
        }
    }

    public static Integer getBatchSize() {
        return batchSize;
    }

    public static void setBatchSize(Integer batchSize) {
        DorisBucketUpLoad.batchSize = batchSize;
    }

    public static Integer getRollschedule() {
        return rollschedule;
    }

    /**
     * Changes only the period of tasks that scheduleDataprocess registers afterwards.
     */
    public static void setRollschedule(Integer rollschedule) {
        DorisBucketUpLoad.rollschedule = rollschedule;
    }


}
