/*
 * Describes the recording memory of a device: memory and record type, page count and page size, a
 * control byte of status bits, two sets of start, last and end pages, start, last and end dates,
 * the configuration page range and a count of invalid pages. Each group is filled by a setter that
 * unpacks an int array in a fixed order. The whole object travels through Parcels field by field,
 * with missing dates carried as 0 and read back as null.
 */
package ch.msr.msr_droid.device;

import android.os.Parcel;
import android.os.Parcelable;

import ch.msr.msr_droid.utilities.Utils;

import java.util.Calendar;

public class MSRRecordInfo implements Parcelable {

    private int memoryType;
    private int recordType;
    private int pagesCount;
    private int pageSizeBytes;
    private int control;
    private int startRealDataPage, lastRealDataPage, endRealDataPage;
    private int startDataPage, lastDataPage, endDataPage;
    private Calendar startDate, lastDate, endDate;
    private int startConfPage, endConfPage;
    private int invalidPages;

    /**
     * Reads fields in exactly the order writeToParcel writes them; a date stored as 0 or less
     * comes back as null.
     */
    public MSRRecordInfo(Parcel in){
        this.memoryType = in.readInt();
        this.recordType = in.readInt();
        this.pagesCount = in.readInt();
        this.pageSizeBytes = in.readInt();
        this.control = in.readInt();
        this.startRealDataPage = in.readInt();
        this.lastRealDataPage = in.readInt();
        this.endRealDataPage = in.readInt();
        this.startDataPage = in.readInt();
        this.lastDataPage = in.readInt();
        this.endDataPage = in.readInt();
        long startDateLong = in.readLong();
        if(startDateLong > 0) {
            this.startDate = Calendar.getInstance();
            this.startDate.setTimeInMillis(startDateLong);
        } else {
            this.startDate = null;
        }
        long lastDateLong = in.readLong();
        if(lastDateLong > 0) {
            this.lastDate = Calendar.getInstance();
            this.lastDate.setTimeInMillis(lastDateLong);
        } else {
            this.lastDate = null;
        }
        long endDateLong = in.readLong();
        if(endDateLong > 0) {
            this.endDate = Calendar.getInstance();
            this.endDate.setTimeInMillis(endDateLong);
        } else {
            this.endDate = null;
        }
        this.startConfPage = in.readInt();
        this.endConfPage = in.readInt();
        this.invalidPages = in.readInt();
    }

    /**
     * Starts with every number at 0 and no dates, so all three control checks report false.
     */
    public MSRRecordInfo(){
        this.memoryType = 0;
        this.recordType = 0;
        this.pagesCount = 0;
        this.pageSizeBytes = 0;
        this.control = 0;
        this.startRealDataPage = 0;
        this.lastRealDataPage = 0;
        this.endRealDataPage = 0;
        this.startDataPage = 0;
        this.lastDataPage = 0;
        this.endDataPage = 0;
        this.startDate = null;
        this.lastDate = null;
        this.endDate = null;
        this.startConfPage = 0;
        this.endConfPage = 0;
        this.invalidPages = 0;
    }

    public int getMemoryType() {
        return memoryType;
    }

    public int getRecordType() {
        return recordType;
    }

    public int getPagesCount() {
        return pagesCount;
    }

    public int getPageSizeBytes() {
        return pageSizeBytes;
    }

    /**
     * Needs at least four values, in order: memory type, record type, page count and page size in
     * bytes.
     */
    public void setTypeAndSize(int[] typeAndSizeValue) {
        this.memoryType = typeAndSizeValue[0];
        this.recordType = typeAndSizeValue[1];
        this.pagesCount = typeAndSizeValue[2];
        this.pageSizeBytes = typeAndSizeValue[3];
    }

    public int getControl() {
        return control;
    }

    /**
     * Bit 0 of control. For example, control 0x83 has bits 0, 1 and 7 set, so this check,
     * hasRecordDataOverflow and hasRecordDataInRam all return true, while 0x02 reports only
     * overflow.
     */
    public boolean hasRecordData() {
        return (control & 0x01) == 1;
    }

    /**
     * Bit 1 of control.
     */
    public boolean hasRecordDataOverflow() {
        return (((control >> 1) & 1) == 1);
    }

    /**
     * Bit 7 of control.
     */
    public boolean hasRecordDataInRam() {
        return (((control >> 7) & 1) == 1);
    }

    public int getStartRealDataPage() {
        return startRealDataPage;
    }

    public int getLastRealDataPage() {
        return lastRealDataPage;
    }

    public int getEndRealDataPage() {
        return endRealDataPage;
    }

    public int getStartDataPage() {
        return startDataPage;
    }

    public int getLastDataPage() {
        return lastDataPage;
    }

    public int getEndDataPage() {
        return endDataPage;
    }

    /**
     * Needs at least seven values: control first, then start, last and end of the real data pages,
     * then start, last and end of the data pages.
     */
    public void setDataPages(int[] dataPageValues) {
        this.control = dataPageValues[0];
        this.startRealDataPage = dataPageValues[1];
        this.lastRealDataPage = dataPageValues[2];
        this.endRealDataPage = dataPageValues[3];
        this.startDataPage = dataPageValues[4];
        this.lastDataPage = dataPageValues[5];
        this.endDataPage = dataPageValues[6];
    }

    /**
     * Dates are formatted by Utils.convertDatetoString with the pattern day.month.year -
     * hours:minutes:seconds; the date is still null if it was never set.
     */
    public String getStartDateString() {
        return Utils.convertDatetoString(startDate, "dd.MM.yyyy - HH:mm:ss", false);
    }

    /**
     * Date setters store the given Calendar reference as is, without copying it.
     */
    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }

    public String getLastDateString() {
        return Utils.convertDatetoString(lastDate, "dd.MM.yyyy - HH:mm:ss", false);
    }

    public void setLastDate(Calendar lastDate) {
        this.lastDate = lastDate;
    }

    public String getEndDateString() {
        return Utils.convertDatetoString(endDate, "dd.MM.yyyy - HH:mm:ss", false);
    }

    public void setEndDate(Calendar endDate) {
        this.endDate = endDate;
    }

    public int getStartConfPage() {
        return startConfPage;
    }

    public int getEndConfPage() {
        return endConfPage;
    }

    /**
     * Needs at least two values: the start configuration page, then the end configuration page.
     */
    public void setConfPages(int[] confPageValues) {
        this.startConfPage = confPageValues[0];
        this.endConfPage = confPageValues[1];
    }

    /**
     * Only setInvalidPages sets this; none of the array setters touch it.
     */
    public int getInvalidPages() {
        return invalidPages;
    }

    public void setInvalidPages(int invalidPages) {
        this.invalidPages = invalidPages;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field in the order the Parcel constructor reads them; null dates are written as
     * 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.memoryType);
        dest.writeInt(this.recordType);
        dest.writeInt(this.pagesCount);
        dest.writeInt(this.pageSizeBytes);
        dest.writeInt(this.control);
        dest.writeInt(this.startRealDataPage);
        dest.writeInt(this.lastRealDataPage);
        dest.writeInt(this.endRealDataPage);
        dest.writeInt(this.startDataPage);
        dest.writeInt(this.lastDataPage);
        dest.writeInt(this.endDataPage);
        if(this.startDate != null) {
            dest.writeLong(this.startDate.getTimeInMillis());
        } else {
            dest.writeLong(0);
        }
        if(this.lastDate != null) {
            dest.writeLong(this.lastDate.getTimeInMillis());
        } else {
            dest.writeLong(0);
        }
        if(this.endDate != null) {
            dest.writeLong(this.endDate.getTimeInMillis());
        } else {
            dest.writeLong(0);
        }
        dest.writeInt(this.startConfPage);
        dest.writeInt(this.endConfPage);
        dest.writeInt(this.invalidPages);
    }

    public static final Creator<MSRRecordInfo> CREATOR = new Creator<MSRRecordInfo>() {
        public MSRRecordInfo createFromParcel(Parcel source) {
            return new MSRRecordInfo(source);
        }

        public MSRRecordInfo[] newArray(int size) {
            return new MSRRecordInfo[size];
        }
    };

    /**
     * Throws on every call, so instances cannot be kept in hash-based collections. equals is not
     * overridden, so equality means identity.
     */
    @Override
    public int hashCode() {
        throw new UnsupportedOperationException();
    }
}
