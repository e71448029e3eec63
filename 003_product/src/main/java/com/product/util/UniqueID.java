package com.product.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Description:  生成唯一的ID，此ID能够适合于所有的HOST，而不会产生冲突的ID
 *                实现方式：当前时间＋ＱＵＥＵＥ号＋主机ＩＤ
 */

public class UniqueID {
    private static Integer number = new Integer(0);
    private static final SequenceGenerator sg = new SequenceGenerator();
    private String hostId = "";

    public UniqueID() {
    }

    /**
     *  获取唯一的ID
     * @return
     */
    public long getId(){
        return getId(true);
    }

    /**
     *  获取唯一的ID
     * @return
     */
    public long getId(boolean isRandom){

        // createId reads and advances the static counter, so it must only run while holding this
        // class lock, which getIdArray also takes.
        synchronized(UniqueID.class){
            return createId(isRandom);
        }

    }

    /**
     *  获取唯一的ID数组
     * @return
     */
    public List<Long> getIdArray(int count){
        return getIdArray(count,true);
    }
    /**
     *  获取唯一的ID数组
     * @return
     */
    public List<Long> getIdArray(int count, boolean isRandom){
        List<Long> retArray = new ArrayList<Long>();
        // One lock for the whole batch stops other callers from taking queue numbers in between.
        synchronized(UniqueID.class){
            for(int i=0; i<count; i++){
                retArray.add(createId(isRandom));
            }
        }
        return retArray;
    }
    /**
     *  获取唯一的ID
     * @return
     */
    private long createId(boolean isRandom){
        long uid = 0L;
        // Layout is seconds shifted left 20 bits, plus the queue number, then three host digits
        // appended in decimal. With 5 seconds, queue 7 and host "042": 5 << 20 = 5242880, plus 7
        // gives 5242887, and the result is 5242887042.
        Date dt = new Date();
        //unix time in seconds
        uid = dt.getTime() / 1000;
        //shift the time to make room for the queue number
        uid  = uid << 20;
        //add the queue number
        uid += number.intValue();
        //advance the queue number
        number =(number.intValue() + 1) % 1000000;

        String currentHostID = hostId;
        //generate the random hostID
        if(isRandom){
            Random random = new Random();
            int randomHostID = random.nextInt(999);
            // Zero-padded so the host part is always three digits. nextInt(999) yields 0 to 998.
            currentHostID =  String.format("%1$03d", randomHostID);
        }
        //add the host id
        return  Long.parseLong(String.valueOf(uid)+currentHostID);
    }


    /**
     * @return the hostId
     */
    public String getHostId() {
        return hostId;
    }

    /**
     * @param hostId the hostId to set
     */
    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    /**
     * get Unique ID
     * @return long Unique ID
     */
    public static long getUniqueID(){
        return getUniqueID(true);
    }
    
    /**
     * get result nodeId
     * @return long
     */
    public static long getNodeId(){
    	return sg.getNodeId();
    }
    
    /**
     * get the result macAddr
     * @return String
     */
    public static String getMac(){
    	return sg.getMacAdrr();
    }

    /**
     * get the result isEx
     * @return boolean
     */
    public static boolean getIsEx(){
        return sg.isEx();
    }

    /**
     * get Unique ID
     * @return long Unique ID
     */
    public static long getUniqueID(boolean isRandom){

        // This comes from the sequence generator, not createId. The lock serialises calls to it.
        synchronized(UniqueID.class){
        	return sg.nextId();
        }

    }

    public static void main(String[] args) {
        for(int i=0;i<1000;i++){
            System.out.println(getUniqueID());
        }
    }
}
