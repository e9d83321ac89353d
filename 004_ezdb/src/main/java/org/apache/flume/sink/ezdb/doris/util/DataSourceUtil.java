/*
 * Holds one process-wide Druid connection pool and a JdbcTemplate bound to it. A static block sets
 * pool sizing, validation and statement caching, and initJdbcTemplate later fills in the driver,
 * URL and credentials. Callers must run initJdbcTemplate before borrowing connections, because
 * every accessor shares the same pool and template.
 */
package org.apache.flume.sink.ezdb.doris.util;

import com.alibaba.druid.pool.DruidDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class DataSourceUtil {
    private static final Logger LOG = LoggerFactory.getLogger(DataSourceUtil.class);
    private static JdbcTemplate jdbcTemplate = new JdbcTemplate();
    /**
     * Static and shared, so each call to initJdbcTemplate reconfigures the one pool that all
     * callers use.
     */
    private static DruidDataSource druidDataSource = new DruidDataSource();

    static{
        //初始化连接池配置
        //最小空闲数为1
        druidDataSource.setMinIdle(1);
        //初始化大小为1
        druidDataSource.setInitialSize(1);
        //连接池最大值为100
        druidDataSource.setMaxActive(100);
        //配置多长时间进行一次检测,检测需要关闭的连接
        druidDataSource.setTimeBetweenEvictionRunsMillis(60000);
        //配置连接在池中的最小空闲时间,超过后可被断开
        druidDataSource.setMinEvictableIdleTimeMillis(30000);
        //设置从连接池获取连接时候检测
        druidDataSource.setTestOnBorrow(true);
        //设置从连接池返回连接时候检测
        druidDataSource.setTestOnReturn(false);
        //设置PSCache值
        druidDataSource.setPoolPreparedStatements(true);
        //设置单个连接PSCache的值,这里配上后,上面那个直接强制为true
        druidDataSource.setMaxPoolPreparedStatementPerConnectionSize(50);
        //设置监控检测语句,必须为查询语句
        druidDataSource.setValidationQuery("select 1");
        //设置监控统计拦截的filters
        try{
            // A failure here is only logged, and the pool is still attached below without the stat
            // filter.
            druidDataSource.setFilters("stat");
        }catch(SQLException e){
            e.printStackTrace();
            LOG.error("数据库连接池初始化失败,请检查配置",e);
        }
        jdbcTemplate.setDataSource(druidDataSource);
    }



    /**
     * 初始化连接池
     */
    public static  JdbcTemplate initJdbcTemplate(String driverName,String jdbcurl,String userName,String passwd){
        //设置必要信息
        druidDataSource.setDriverClassName(driverName);
        druidDataSource.setUrl(jdbcurl);
        druidDataSource.setUsername(userName);
        druidDataSource.setPassword(passwd);
        //设置自动提交为否
        druidDataSource.setDefaultAutoCommit(false);
        // Connections from this pool start with autocommit off, so their changes stay uncommitted
        // unless the caller commits.
        return jdbcTemplate;
    }

    public static JdbcTemplate getJdbcTemplate(){
        return jdbcTemplate;
    }

    /**
     * Borrows from the same pool as the template; each borrowed connection is checked with select
     * 1 and should be closed to return it.
     */
    public static Connection getMysqlConnection() throws SQLException {
        return druidDataSource.getConnection();
    }
}
