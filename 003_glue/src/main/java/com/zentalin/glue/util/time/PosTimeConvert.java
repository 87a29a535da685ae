package com.zentalin.glue.util.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PosTimeConvert {

    /**
     * Pattern used when getStringWorkDate gets a null format. The time part is kept; only the day
     * can move.
     */
    public static final String SIMPLE_FULL_TYPE = "yyyyMMddHHmmss";

    public static final int WORK_HOUR = 7;

    public static final int GROUP1_WORK_HOUR = 7;
    public static final int GROUP2_WORK_HOUR = 15;
    public static final int GROUP3_WORK_HOUR = 23;

    public static final String GROUP1 = "1";
    public static final String GROUP2 = "2";
    public static final String GROUP3 = "3";

    /**
     * 현재 날짜를 구한다.<br>
     * 현재 시간이 7시 이전이면 하루 빼서 돌려준다.
     *
     * @param aCal
     * @return Calendar
     * @exception Exception
     */
    public static Calendar getWorkDate(Calendar aCal) throws Exception {
        // Changes the caller's Calendar in place and returns that same object. Hours 0..6 belong
        // to the previous work day: 06:59 on the 2nd gives the 1st, and 07:00 stays on the 2nd.
        int hour = aCal.get(Calendar.HOUR_OF_DAY);

        if (hour < WORK_HOUR) {
            aCal.add(Calendar.DAY_OF_MONTH, -1);
        }
        return aCal;
    }

    /**
     * 현재 날짜를 구한다.<br>
     * 현재 시간이 7시 이전이면 하루 빼서 돌려준다.
     *
     * @param aCal
     * @param aFormatString
     * @return String
     * @exception Exception
     */
    public static String getStringWorkDate(Calendar aCal, String aFormatString)
            throws Exception {
        // This also moves the day of the Calendar the caller passed in.
        Calendar workCal = getWorkDate(aCal);

        if (aFormatString == null)
            aFormatString = SIMPLE_FULL_TYPE;

        SimpleDateFormat vFormatter = new SimpleDateFormat(aFormatString);
        return vFormatter.format(workCal.getTime());
    }

    /**
     * 현재 날짜를 구한다. 시간이 7시 이전이면 하루 빼서 돌려준다.
     *
     * @param aFormatString
     * @return String
     * @exception Exception
     */
    public static String getStringWorkDate(String aFormatString)
            throws Exception {
        Calendar workCal = Calendar.getInstance();
        return getStringWorkDate(workCal, aFormatString);
    }

    /**
     * 현재 날짜를 구한다. 시간이 7시 이전이면 하루 빼서 돌려준다.
     *
     * @return String
     */
    public static String getStringWorkDate() throws Exception {
        return getStringWorkDate(null);
    }

    /**
     * 주어진 시간( Date 타입)에 대한 workDate 를 구한다.
     *
     * @param aDate
     * @param aFormatString
     * @return String
     * @exception Exception
     */
    public static String getStringWorkDate(Date aDate, String aFormatString)
            throws Exception {
        Calendar workCal = Calendar.getInstance();
        workCal.setTime(aDate);
        return getStringWorkDate(workCal, aFormatString);
    }

    /**
     * 현재 시각에 대해 work 조를 구한다.
     *
     * @param aCal
     * @return String
     * @exception Exception
     */
    public static String getWorkGroup(Calendar aCal) throws Exception {
        // Hours 7..14 give "1" and 15..22 give "2". Hour 23 and hours 0..6 fall through to "3".
        int hour = aCal.get(Calendar.HOUR_OF_DAY);

        if (hour >= GROUP1_WORK_HOUR && hour < GROUP2_WORK_HOUR)
            return GROUP1;
        else if (hour >= GROUP2_WORK_HOUR && hour < GROUP3_WORK_HOUR)
            return GROUP2;
        else
            return GROUP3;
    }
}
