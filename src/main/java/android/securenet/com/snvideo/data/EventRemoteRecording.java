package android.securenet.com.snvideo.data;

import java.util.Date;

/**
 * One item of the server's video archive, as HttpUtil.getVideoArchive fills it in. mDate and
 * mDateStr are the same moment as mDateInMillis.
 */
public class EventRemoteRecording
{
    public int      mId;
    public int      mAccountDvrId;
    public int      mAccountId;
    public long     mDateInMillis;
    public Date     mDate;
    public String   mDateStr;
    public String   mType;
    public String   mDescription;
    public String   mVerbalDescription;
}
