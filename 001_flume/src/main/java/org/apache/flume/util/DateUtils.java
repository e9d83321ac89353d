/*
 * Turns templated file paths and rotation boundaries into concrete times. replaceFilePath reads an
 * offset spec such as "H-2" and copies each template path into filePaths, swapping its ${pattern}
 * placeholder for the current time shifted back by that amount. timeInterval gives the seconds
 * left until the next day, hour or minute starts. Both rely on getTimeOff, which cuts the current
 * time to whole seconds, shifts one calendar field and formats the result.
 */
package org.apache.flume.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateUtils
{
    
    private static final Logger LOGGER = LoggerFactory
            .getLogger(DateUtils.class);
    /**
     * Round-trip format used to drop milliseconds from the current time.
     */
    private static final String STANDARD_SDF = "yyyy-MM-dd HH:mm:ss";
    
    /**
     * @param timeoffset 时间偏移量
     */
    public static void replaceFilePath(String timeoffset,
            Map<String, String> filePaths, Map<String, String> oldfilePaths)
    {
        // parts[0] picks the unit and parts[1] is the magnitude, which is negated before use, so
        // "D-1" means one day earlier.
        String[] parts = timeoffset.trim().split("-");
        // 省略配置错误判断
        String type = parts[0];
        int field = -1;
        if(type.equals("D")) {
            field = Calendar.DAY_OF_MONTH;
        }
        if(type.equals("H")) {
            field = Calendar.HOUR_OF_DAY;
        }
        if(type.equals("M")) {
            field = Calendar.MINUTE;
        }
        Set<Map.Entry<String, String>> entries = oldfilePaths.entrySet();
        for (Map.Entry<String, String> entry : entries)
        {
            String keyStr = entry.getKey();
            String value = entry.getValue();
            
            // 配置文件中${yyyy-MM-dd HH:mm}变量代替
            String regex = "\\$\\{(.+)\\}";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(value);
            if(matcher.find()) {
                String format = matcher.group(1);
                // The text inside the braces is the date pattern. With "H-2" at 14:30, "${HH}"
                // becomes "12".
                String result = getTimeOff(new Date(), new SimpleDateFormat(format), field, Integer.parseInt("-"+parts[1]));
                // The greedy ".+" makes one match run from the first "${" to the last "}", so
                // everything in between is replaced by the one formatted time.
                value = value.replaceAll(regex, result);
            }
            // Paths with no placeholder are copied unchanged under the same key.
            filePaths.put(keyStr, value);
        }
        
    }
    
    /**
     * Returns null after logging when the text does not parse.
     */
    private static Date stringToDate(String time, SimpleDateFormat format)
    {
        Date date = null;
        try
        {
            date = format.parse(time);
        }
        catch (ParseException e)
        {
            LOGGER.error("stringToDate fail...");
        }
        return date;
    }
    
    /**
     *时间往前、后偏移，日期，小时，分钟
     */
    private static String getTimeOff(Date nowDate, SimpleDateFormat format,
            int field, int offset)
    {
        SimpleDateFormat standardSdf = new SimpleDateFormat(STANDARD_SDF);
        String time = standardSdf.format(nowDate);
        // Formatting and then parsing at second precision leaves a Date with zero milliseconds.
        Date date = stringToDate(time, standardSdf);
        if(date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, offset);
        return format.format(c.getTime());
    }
    
    /**
     * 获取下一个时间间隔(D、H、M)减去当前时间
     */
    public static long timeInterval(String type)
    {
        try
        {
            SimpleDateFormat standardSdf = new SimpleDateFormat(STANDARD_SDF);
            SimpleDateFormat simpleFormat = null;
            String toDate = null;
            // Any type other than "D" or "H" falls through to the minute case.
            if (type.equals("D"))
            {
                simpleFormat = new SimpleDateFormat("yyyy-MM-dd");
                toDate = getTimeOff(new Date(), simpleFormat,
                        Calendar.DAY_OF_MONTH, 1);
            }
            else if (type.equals("H"))
            {
                simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH");
                toDate = getTimeOff(new Date(), simpleFormat,
                        Calendar.HOUR_OF_DAY, 1);
            }
            else
            {
                simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                toDate = getTimeOff(new Date(), simpleFormat, Calendar.MINUTE,
                        1);
            }
            String fromDate = standardSdf.format(new Date());
            
            long from = standardSdf.parse(fromDate).getTime();
            // Parsing the coarse format truncates to the boundary. For "H" at 14:37:20 this gives
            // 15:00:00, so the result is 1360.
            long to = simpleFormat.parse(toDate).getTime();
            
            long seconds = (to - from) / 1000;
            return seconds;
        }
        catch (ParseException e)
        {
            LOGGER.error("get timeInterval fail...");
        }
        // Zero is returned only when parsing fails.
        return 0;
    }
}
