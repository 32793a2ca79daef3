/*
 * Holds one recording listed from a camera's file store. The constructor copies the type, path,
 * size in kilobytes, length in seconds and the start and end strings out of a REC_FILE_INFO. The
 * parsed start and end Dates are passed in by the caller, so the two time forms agree only as far
 * as the caller makes them. Every field has a plain getter and setter. Identity rests on the file
 * path alone, so equals and hashCode treat two entries with the same path as one item in lists and
 * sets.
 */
package android.securenet.com.snvideo.data;

import com.p2p.REC_FILE_INFO;

import java.util.Date;
import java.util.Objects;

public class ConstantRemoteRecording
{
    private Date    mStartTime;
    private Date    mEndTime;
    private String  mStartTimeStr;
    private String  mEndTimeStr;
    private int     mRecordingType;
    private int     mFileSizeKb;
    private int     mLenSeconds;
    private String  mFilePath;

    /**
     * startTime and endTime are stored as given; they are not derived from the record's time
     * strings.
     */
    public ConstantRemoteRecording(REC_FILE_INFO recFileInfo, Date startTime, Date endTime)
    {
        mRecordingType  = recFileInfo.getchnRecType();
        mFilePath       = recFileInfo.getchFilePath();
        mFileSizeKb     = recFileInfo.getnFileSize_KB();
        mLenSeconds     = recFileInfo.getnTimeLen_sec();
        mStartTimeStr   = recFileInfo.getchStartTime();
        mEndTimeStr     = recFileInfo.getchEndTime();
        mStartTime      = startTime;
        mEndTime        = endTime;

    }

    public String getStartTimeStr()
    {
        return mStartTimeStr;
    }

    public void setStartTimeStr(String mStartTimeStr)
    {
        this.mStartTimeStr = mStartTimeStr;
    }

    public String getEndTimeStr()
    {
        return mEndTimeStr;
    }

    public void setEndTimeStr(String mEndTimeStr)
    {
        this.mEndTimeStr = mEndTimeStr;
    }

    public Date getStartTime()
    {
        return mStartTime;
    }

    public void setStartTime(Date mStartTime)
    {
        this.mStartTime = mStartTime;
    }

    public Date getEndTime()
    {
        return mEndTime;
    }

    public void setEndTime(Date mEndTime)
    {
        this.mEndTime = mEndTime;
    }

    public int getRecordingType()
    {
        return mRecordingType;
    }

    public void setRecordingType(int mRecordingType)
    {
        this.mRecordingType = mRecordingType;
    }

    public int getFileSize()
    {
        return mFileSizeKb;
    }

    public void setFileSize(int mFileSizeKb)
    {
        this.mFileSizeKb = mFileSizeKb;
    }

    public int getLenSeconds()
    {
        return mLenSeconds;
    }

    public void setLenSeconds(int mLenSeconds)
    {
        this.mLenSeconds = mLenSeconds;
    }

    public String getFilePath()
    {
        return mFilePath;
    }

    /**
     * hashCode follows mFilePath, so changing the path of a recording held in a HashSet, or used
     * as a HashMap key, leaves it in the wrong bucket where lookups no longer find it.
     */
    public void setFilePath(String mFilePath)
    {
        this.mFilePath = mFilePath;
    }

    /**
     * Two recordings are the same when they have the same file path.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof ConstantRemoteRecording)) return false;
        // Objects.equals makes two recordings with null paths equal and keeps a null path from
        // throwing.
        return Objects.equals(mFilePath, ((ConstantRemoteRecording) o).mFilePath);
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals: equal paths give equal hashes, and a null path hashes to 0.
        return Objects.hashCode(mFilePath);
    }
}
