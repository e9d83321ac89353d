/*
 * Flume sink that takes events from its channel, normalizes each body into a JSON row and hands it
 * to DorisBucketUpLoad under the table named by the event's topic header. configure reads
 * connection and batching settings and initializes the JDBC pool. When schema status is on, it
 * also fills DorisBucketUpLoad's static table maps, and it then starts the timed flush. process
 * runs each Flume cycle and picks READY or BACKOFF from the buffered row count returned by the
 * last upload call.
 */
package org.apache.flume.sink.ezdb.dataprocess;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.apache.flume.Channel;
import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.EventDeliveryException;
import org.apache.flume.Sink;
import org.apache.flume.Transaction;
import org.apache.flume.conf.Configurable;
import org.apache.flume.instrumentation.SinkCounter;
import org.apache.flume.sink.AbstractSink;
import org.apache.flume.sink.ezdb.doris.util.DataSourceUtil;
import org.apache.flume.sink.ezdb.doris.util.StringUtil;
import org.mortbay.util.ajax.JSON;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DorisSink extends AbstractSink implements Configurable {
    private static final Logger LOG = LoggerFactory.getLogger(DorisSink.class);
    private String mysqlDriverClassName = "";
    private String mysqlurl = "";
    private String userName = "";
    private String passwd = "";
    private Integer batchSize = 1000;
    /**
     * Both defaults are replaced in configure, by ezdb.batchSize (default 2000) and
     * ezdb.rollschedule (default 60).
     */
    private Integer rollschedule = 10;
    private String sysNameTopicList = "";
    //最大上传队列数量 限制
    private Integer maxUploadQueue = 300000;
    private SinkCounter sinkCounter;
    private String checkStatus;
    private final Object mysqlOploadLock = new Object();


    @Override
    public Status process() throws EventDeliveryException {
        Transaction tx = null;
        Status status = null;
        Integer flagsize = 0;
        LOG.debug("开始一个Transaction");
        //获取Channel
        Channel channel = getChannel();
        try {
            //通过Channel获取Transaction对象
            tx = channel.getTransaction();
            //Transaction开始
            tx.begin();
            // Takes at most batchSize events per transaction and stops at the first empty take.
            for (int i = 0; i < batchSize; i++) {
                Event event = channel.take();
                if (event == null) {
                    break;
                }
                byte[] body = event.getBody();
                String topicName = event.getHeaders().get("topic");
                // Decodes the body with the platform default charset.
                String dataStr = new String(body);
                String targetLine = map2Json(dataStr);
                // Topics in tbSchema use the statement path; any other topic, null included, uses
                // the tuple path, which returns 0 for tables not in tb2SchemaArr.
                if (targetLine != null && topicName != null && DorisBucketUpLoad.tbSchema.containsKey(topicName)) {
                    flagsize = DorisBucketUpLoad.uploadData2Mysql(topicName, targetLine);
                } else if (targetLine != null) {
                    flagsize = DorisBucketUpLoad.collectionData2SqlOnce(topicName, targetLine);
                }
            }
            //提交transaction
            tx.commit();
            // flagsize holds only the last call's return and stays 0 when no event was taken, so
            // an empty channel yields READY.
            if (flagsize != null && flagsize <= maxUploadQueue) {
                status = Status.READY;
            } else {
                status = Status.BACKOFF;
            }
        } catch (Exception ex) {
            status = Status.BACKOFF;
            if (tx != null) {
                // The catch commits rather than rolls back, so events taken before the exception
                // leave the channel and are not taken again.
                tx.commit();
                LOG.error("data error", ex);
            }
        } finally {
            if (tx != null) {
                LOG.debug("结束一个 transformation---------");
                tx.close();
            }
        }
        return status;
    }

    public void configure(Context context) {
        mysqlDriverClassName = context.getString("mysql.driverClass", "com.mysql.jdbc.Driver");
        mysqlurl = context.getString("ezdb.netAddr");
        if (mysqlurl == null) {
            LOG.error("------------------- 数据库信息没有填写------------------------");
        }
        userName = context.getString("ezdb.userName");
        passwd = context.getString("ezdb.passwd");
        // A missing user or password stops the JVM, while a missing URL is only logged.
        if (null == userName || passwd == null) {
            LOG.error("--------------------DB信息不完整---------------------- 系统推出");
            System.exit(1);
        }
        // batchSize and rollschedule reach DorisBucketUpLoad only through initSchemainfo, so with
        // schema status off the uploader keeps its own 1000 rows and 30 seconds.
        batchSize = context.getInteger("ezdb.batchSize", 2000);
        rollschedule = context.getInteger("ezdb.rollschedule", 60);
        sysNameTopicList = context.getString("sysName.list");
        maxUploadQueue = context.getInteger("ezdb.maxUploadQueue", 100000);
        checkStatus = context.getString("ezdb.schema.status", "off");
        initializeDataSource(mysqlDriverClassName, mysqlurl, userName, passwd);
        if (checkStatus.equals("on")) {
            LOG.info("初始化 schema 配置信息:   " + sysNameTopicList);
            initSchemainfo();
        }
        // Comes after initSchemainfo so the timed flush reads the rollschedule just set.
        DorisBucketUpLoad.scheduleDataprocess();
    }

    /**
     * 初始化mysql数据库连接池
     *
     * @param driverClassName
     * @param url
     * @param userName
     * @param passwd
     */
    void initializeDataSource(String driverClassName, String url, String userName, String passwd) {
        LOG.info("初始化 DB connection pool   pocess  --------");
        // A null JdbcTemplate is only logged; configure continues either way.
        DataSourceUtil.initJdbcTemplate(driverClassName, url, userName, passwd);
        if (DataSourceUtil.getJdbcTemplate() == null) {
            LOG.error(" INIT DATASOURCE EROR");
        }
    }

    /**
     * 初始化 DB 表Schema信息
     * 格式:  tb1:alarmTime,createTime,deviceSerial;tb2:a,b,c,d  默认提交所有表的记录 如果配置表名 字段 验证字段有效性
     */
    void initSchemainfo() {
        // Worked example: "alarm:alarmTime,deviceSerial;log" puts alarm with two columns into
        // tb2SchemaArr and log with an empty column list into tbSchema.
        if (StringUtil.isNotEmpty(sysNameTopicList) && sysNameTopicList.length() > 1) {
            LOG.info("批量参数状态:  rollschedule::" + batchSize + "  rollschedule::" + rollschedule);
            DorisBucketUpLoad.setBatchSize(batchSize);
            DorisBucketUpLoad.setRollschedule(rollschedule);
            LOG.info("初始化 schema 中:  " + sysNameTopicList);
            String[] tbschema = sysNameTopicList.split(";");
            for (String oneTb : tbschema) {
                if (oneTb.contains(":")) {
                    String sysName = oneTb.split(":")[0];
                    String[] colInfo = oneTb.split(":")[1].split(",");
                    // An entry naming a single column is skipped, so its table lands in neither
                    // map.
                    if (colInfo.length > 1) {
                        // 解析Schema 参数
                        DorisBucketUpLoad.tb2SchemaArr.put(sysName, colInfo);
                        LOG.info("schema 校验检查: tbSchema ::" + sysName + "  colinfo::" + JSON.toString(Arrays.asList(colInfo)));
                    }
                } else {
                    if (StringUtil.isNotEmpty(oneTb)) {
                        DorisBucketUpLoad.tbSchema.put(oneTb, new ArrayList());
                    }
                }
            }
        }
    }


    private String map2Json(String mpdata) {
        // An empty body gives null, and process then skips the event.
        if (mpdata.length() < 1) {
            return null;
        }
        HashMap datamap = null;
        try {
            // Brace-delimited bodies are parsed as JSON; a parse failure is logged and yields
            // null.
            if (mpdata.startsWith("{") && mpdata.endsWith("}")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                JSONObject jo = JSONObject.parseObject(mpdata);
                if (!jo.containsKey("create_time")) {
                    jo.put("create_time", sdf.format(new Date()));
                }
                if (!jo.containsKey("msg_time")) {
                    // msg_time comes from _lt as epoch milliseconds, given as a number or numeric
                    // text; a missing, unparsable or non-positive value falls back to now.
                    Object lt = jo.get("_lt");
                    long _lt = 0;
                    if (lt != null) {
                        if (lt instanceof Number) {
                            _lt = ((Number) lt).longValue();
                        } else {
                            try {
                                _lt = Long.parseLong(lt.toString());
                            } catch (Exception exception) {
                            }
                        }
                    }
                    if (_lt < 1) {
                        _lt = System.currentTimeMillis();
                    }
                    jo.put("msg_time", sdf.format(new Date(_lt)));
                }
                // systemName is dropped so it never becomes a column.
                jo.remove("systemName");
                return jo.toJSONString();
            }
            datamap = new HashMap();
            // Other bodies are tab-separated: a key=value field gets a lowercased key and the text
            // between the first and second '=', e.g. "Host=a1\tlevel=3" gives host a1 and level 3;
            // a field without '=' but with a comma sets create_time to the text before that comma.
            String[] orgArr = mpdata.split("\t");
            for (int i = 0; i < orgArr.length; i++) {
                if (orgArr[i].contains("=")) {
                    datamap.put(orgArr[i].split("=")[0].toLowerCase(), orgArr[i].split("=", -1)[1]);
                } else if (orgArr[i].contains(",")) {
                    datamap.put("create_time", orgArr[i].split(",")[0]);
                }
            }
        } catch (Exception ex) {
            LOG.error("map to json error ", ex);
            LOG.error("errorLine:" + mpdata);
            return null;
        }
        // Keys were lowercased above, so the lowercase name removes a systemName field; this map
        // is serialized with the org.mortbay JSON utility rather than fastjson.
        datamap.remove("systemname");
        return JSON.toString(datamap);
    }
}
