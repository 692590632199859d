/*
 * Builds lists of day labels in the form year+"年"+month+"月"+day+"日" with no zero padding, and
 * parses "yyyy-MM-dd HH:mm:ss" timestamps through one shared formatter.
 */
package com.seltara.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 解析时间的辅助类
 */
public class DateUtil {
	@SuppressLint("SimpleDateFormat")
	private final static SimpleDateFormat SDF = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * Returns one label per day, from today up to the day before the same date next year. For
	 * example, if today is day 15 of month 3, the list holds days 15 to the end of month 3, months
	 * 4 to 12 of this year, months 1 and 2 of next year, and then days 1 to 14 of month 3 next
	 * year.
	 */
	public static List<String> get12MonthData(){
		List<String> list_all = new ArrayList<String>();
		Calendar ca = Calendar.getInstance();//得到一个Calendar的实例
		int year= ca.get(Calendar.YEAR);
		int month = ca.get(Calendar.MONTH)+1;//月份是从0开始的，所以要加1
		int day = ca.get(Calendar.DAY_OF_MONTH);
		
		for(int i=day;i<=ca.getActualMaximum(Calendar.DAY_OF_MONTH);i++){
			list_all.add(year+"年"+month+"月"+i+"日");
		}
		
		for(int i=month+1;i<=12;i++){
			list_all.addAll(DateUtil.getOneMonthData(year,i));
		}
		for(int i=1;i<month;i++){
			list_all.addAll(DateUtil.getOneMonthData(year+1,i));
		}
		if(day!=1){
			for(int i=1;i<=day-1;i++){
				System.out.println((year+1)+"年"+month+"月"+i+"日");
				list_all.add((year+1)+"年"+month+"月"+i+"日");
			}
		}
		
		return list_all;
	}
	
	/**
	    * 获取一个月的日期
	    * @param year
	    * @param month
	    * @return
	    */
	   public static List<String> getOneMonthData(int year,int month){
	       List<String> list = new ArrayList<String>();
	       Calendar ca = Calendar.getInstance();
	       // 先设为1号，避免当前日期大于目标月份天数时滚动到下个月
	       ca.set(Calendar.DAY_OF_MONTH,1);
	       ca.set(Calendar.YEAR,year);
	       ca.set(Calendar.MONTH,(month-1)%12);
	       // getActualMaximum accounts for leap years, so month 2 yields 28 or 29 labels.
	       for(int i=1;i<=ca.getActualMaximum(Calendar.DAY_OF_MONTH);i++){
	          list.add(year+"年"+month+"月"+i+"日");
	       }  
	       return list;
	   }

	/**
	 * Throws ParseException when the text does not begin with the SDF pattern.
	 */
	public static Date parse(String strDate) throws ParseException {
		return SDF.parse(strDate);
	}
}
