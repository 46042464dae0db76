package com.calretro.busquerysystematl.traininfo;

import com.calretro.busquerysystematl.Config;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

public class WriteOrderLog{
			
	public static String orderDBFile=Config.rootPath+"/TrainOrder.db";
	
	/**
	 * Opens a SQLDroid connection to the given file in auto-commit mode. Returns null on any
	 * failure, so callers' later use throws and lands in their own catch blocks.
	 */
	public static Connection connection_sqlite(String filepath){
			long bt_cnt=System.currentTimeMillis();
			Connection connection=null;
			try {		
				DriverManager.registerDriver((Driver)Class.forName("org.sqldroid.SQLDroidDriver").newInstance());
				connection = DriverManager.getConnection("jdbc:sqldroid:" + filepath);
				connection.setAutoCommit(true);
			} catch (Exception e) {
				System.out.println(e.getMessage());
			    e.printStackTrace();
			    return null;
			} finally{}
			long et_cnt=System.currentTimeMillis();
			return connection;
	    }
	
	public static void createTable(Connection conn){
		try {
			Statement st=conn.createStatement();
			// The primary key (traindate, trainno) allows at most one order per train per date,
			// which insertRecord and updateRecord rely on.
			String createtb1="CREATE TABLE IF NOT EXISTS  trainorder ("+
							"  trainno varchar(24) NOT NULL,"+
							"  fromstation varchar(64) NOT NULL,"+
							"  tostation varchar(64) NOT NULL,"+
							"  trainclass varchar(64) NOT NULL,"+
							"  departuretime varchar(24) NOT NULL,"+
							"  arrivaltime varchar(24) NOT NULL,"+
							"traindate varchar(24) NOT NULL,"+
							"trailtype varchar(24) NOT NULL,"+
							"language varchar(24) NOT NULL,"+
							"PRIMARY KEY (traindate,trainno)"+
						")  ";
			
			st.executeUpdate(createtb1);
			st.close();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
		}
	}
	
	public static void insertRecord(Connection conn,String traindate,TrainStation storedTrain,String trailtype,String language){
		try {
			// "replace into" overwrites any existing row with the same traindate and trainno
			// instead of failing. String.valueOf turns a null argument into the text "null", so
			// the NOT NULL columns never reject it.
			String inserttb1="replace into trainorder (trainno,fromstation,tostation,trainclass,departuretime,arrivaltime,traindate,trailtype,language) "+
							"values (?,?,?,?,?,?,?,?,?)";
			PreparedStatement st=conn.prepareStatement(inserttb1);
			st.setString(1,String.valueOf(storedTrain.trainId));
			st.setString(2,String.valueOf(storedTrain.startStation));
			st.setString(3,String.valueOf(storedTrain.endStation));
			st.setString(4,String.valueOf(storedTrain.trainClassName));
			st.setString(5,String.valueOf(storedTrain.departureTime));
			st.setString(6,String.valueOf(storedTrain.arrivalTime));
			st.setString(7,String.valueOf(traindate));
			st.setString(8,String.valueOf(trailtype));
			st.setString(9,String.valueOf(language));
			st.executeUpdate();
			st.close();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
		}
	}
	
	/**
	 * Does nothing when no row matches. Otherwise it appends the class with an "@" separator, e.g.
	 * stored "A" plus "B" becomes "A@B".
	 */
	public static void updateRecord(String traindate,String trainno,String trainclass){
		Connection conn=null;
		try{
			conn=connection_sqlite(orderDBFile);
			String cmd="select * from trainorder where traindate=? and trainno=?";
			PreparedStatement st=conn.prepareStatement(cmd);
			st.setString(1,String.valueOf(traindate));
			st.setString(2,trainno.trim());
			ResultSet rs=st.executeQuery();
			String cur_trainclass=""; boolean hasRecord=false;			
			while(rs.next()){
				hasRecord=true;
				cur_trainclass=rs.getString("trainclass");
				break;
			}
			if(hasRecord){
				// This is a substring test, so a class already contained anywhere in the stored
				// text is not appended again.
				if(!cur_trainclass.contains(trainclass)){
					cmd="update trainorder set trainclass=? where traindate=? and trainno=?";
					PreparedStatement ust=conn.prepareStatement(cmd);
					ust.setString(1,cur_trainclass+"@"+trainclass);
					ust.setString(2,String.valueOf(traindate));
					ust.setString(3,trainno.trim());
					ust.executeUpdate();
					ust.close();
				}
			}
			rs.close();
			st.close();
			// Connections from connection_sqlite use auto-commit, so this commit runs only if that
			// setting changes.
			if(conn.getAutoCommit()==false)
				conn.commit();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			try{
			if(conn!=null)
				conn.close();
			}catch(Exception ec){}
		}
	}
	
	public static void deleteRecord(String traindate,String trainno){
		Connection conn=null;
		try{
			conn=connection_sqlite(orderDBFile);
			String cmd="delete from trainorder where traindate=? and trainno=?";
			PreparedStatement st=conn.prepareStatement(cmd);
			st.setString(1,String.valueOf(traindate));
			st.setString(2,String.valueOf(trainno));
			st.executeUpdate();
			st.close();
			if(conn.getAutoCommit()==false)
				conn.commit();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			try{
			if(conn!=null)
				conn.close();
			}catch(Exception ec){}
		}
	}
	
	public static void writeOrderInfo(String traindate,TrainStation storedTrain,String trailtype,String language){
		Connection conn=null;
		try{
			conn=connection_sqlite(orderDBFile);
			// Ensures the table exists, so the first write to a new database file succeeds.
			createTable(conn);
			insertRecord(conn, traindate, storedTrain,trailtype,language);
			if(conn.getAutoCommit()==false)
				conn.commit();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			try{
			if(conn!=null)
				conn.close();
			}catch(Exception ec){}
		}
	}
	
	/**
	 * Returns newest dates first, compared as text. On any error it returns the rows read so far,
	 * possibly none.
	 */
	public static ArrayList<HistoryLogInfo> readHistoryLog(String trailtype,String language,int maxcnt){
		ArrayList<HistoryLogInfo> mList=new ArrayList<HistoryLogInfo>();
		
		Connection conn=null;
		try{
			conn=connection_sqlite(orderDBFile);
			String cmd="select * from trainorder where language=? and trailtype=? order by traindate desc";
			PreparedStatement st=conn.prepareStatement(cmd);
			st.setString(1,String.valueOf(language));
			st.setString(2,String.valueOf(trailtype));
			ResultSet rs=st.executeQuery();
			while(rs.next()){
				String traindate=rs.getString("traindate");
				String trainno=rs.getString("trainno");
				String fromstation=rs.getString("fromstation");
				String tostation=rs.getString("tostation");
				String trainclass=rs.getString("trainclass");
				String departuretime=rs.getString("departuretime");
				String arrivaltime=rs.getString("arrivaltime");
				// Fields not stored in the table are filled with zeros and an empty string.
				TrainStation storedTrain=new TrainStation(fromstation,tostation, trainno, trainclass, 
															0, 0, departuretime, arrivaltime, "",
															0,0);
				HistoryLogInfo mOrderLog=new HistoryLogInfo(storedTrain,traindate);
				mList.add(mOrderLog);
				// a non-positive maxcnt reads only the latest record
				if(maxcnt>0 && mList.size()<maxcnt)
					continue;
				else
					break;
			}
			rs.close();
			st.close();	
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			try{
			if(conn!=null)
				conn.close();
			}catch(Exception ec){}
		}
		
		return mList;
	}
	
}
