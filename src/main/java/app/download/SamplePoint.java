/*
 * Holds a timestamp with two float readings and compares points by value.
 */
package app.download;

public class SamplePoint {
	
	long timestamp;
	float first;
	float second;
	
	public SamplePoint(long timestamp,float first,float second) {
		this.timestamp=timestamp;
		this.first=first;
		this.second=second;
	}

	public float getFirst() {
		return first;
	}

	public float getSecond() {
		return second;
	}

	public long getTimestamp() {
		return timestamp;
	}
	
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Requires the exact class, so a subclass instance never equals a SamplePoint.
        if (o == null || !SamplePoint.class.equals(o.getClass())) {
            return false;
        }

        SamplePoint other = (SamplePoint) o;
        if(timestamp!=other.timestamp) {
        	return false;
        }
        // Float.compare makes NaN equal to NaN and treats 0.0f and -0.0f as different.
        if(Float.compare(other.first, first)!=0) {
        	return false;
        }
        if(Float.compare(other.second, second)!=0) {
        	return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = (int)(timestamp ^ (timestamp >>> 32));
        // -0.0f compares equal to +0.0f here, so both zeros hash to 0; equal points still hash
        // alike because equals is stricter.
        result = 31 * result + ((first != +0.0f ) ? Float.floatToIntBits(first) : 0);
        result = 31 * result + ((second != +0.0f ) ? Float.floatToIntBits(second) : 0);
        return result;
    }

}
