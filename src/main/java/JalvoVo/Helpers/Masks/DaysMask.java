/*
 * Stores a 7-bit set of days, bit 0 for Sunday through bit 6 for Saturday, and tests or lists the
 * days it holds.
 */
package JalvoVo.Helpers.Masks;

public class DaysMask {

    public static final String[] DAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    /**
     * Monday to Friday are bits 1 to 5, which sum to 62; WEEKENDS is Sunday plus Saturday, 65.
     */
    public static final int WEEKDAYS = (2 + 4 + 8 + 16 + 32);
    public static final int WEEKENDS = (1 + 64);

    private int m_daysMask;

    public DaysMask(int nDaysMask) throws IllegalArgumentException  {
        // Accepts 0 to 127, which covers every combination of the seven bits.
        if (nDaysMask < 0 || nDaysMask > (1 + 2 + 4 + 8 + 16 + 32 + 64)){
            throw new IllegalArgumentException("Days Mask Out of Range");
        }
        m_daysMask = nDaysMask;
    }

    public int getDaysMask(){
        return m_daysMask;
    }

    public boolean isValidDay(int nOneBasedDay){
        // Day 1 is Sunday; for day 2, 1 << 1 is 2, and a mask of 62 has that bit, so Monday is
        // valid.
        return (m_daysMask & (1 << (nOneBasedDay-1))) != 0;
    }

    @Override
    public String toString(){
        String strDaysMask = new String();
        // Only exact masks get the group names; 5 prints "Sun, Tue" and 0 prints an empty string.
        if (m_daysMask == WEEKDAYS){
            strDaysMask = "Weekdays";
        } else if (m_daysMask == WEEKENDS){
            strDaysMask = "Weekends";
        } else {
            for (int nIndex=0; nIndex<7; ++nIndex){
                if (isValidDay(nIndex+1)){
                    if (!strDaysMask.equals("")){
                        strDaysMask += ", ";
                    }

                    strDaysMask += DAYS[nIndex];
                }
            }
        }

        return strDaysMask;
    }
}
