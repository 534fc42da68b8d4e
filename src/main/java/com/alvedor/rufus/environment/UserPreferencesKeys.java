/*
 * Pairs each user-selectable option with two representations: a nested Index class of codes, and
 * string labels on the option class itself, matched by constant name, as in NightMode.Index.AUTO =
 * 2 beside NightMode.AUTO = "AUTO". Each option class and the outer class have private
 * constructors, so values are reached only as qualified static fields. Numbering is not uniform:
 * GoogleMaps, NightMode and Gender count from 0, the other int indexes from 1, and Languages.Index
 * holds short string codes instead of ints.
 */
package com.alvedor.rufus.environment;

public class UserPreferencesKeys {

    private UserPreferencesKeys() {

    }

    public static class GoogleMaps {
        private GoogleMaps() {

        }

        /**
         * Index is an inner class, yet its int fields are constant variables, so
         * GoogleMaps.Index.DARK is read without any instance. The simple name DARK means the int
         * here and the String label below, so the qualifier decides which type is meant.
         */
        public class Index {
            public static final int DEFAULT = 0;
            public static final int AUTOMATIC = 1;
            public static final int LIGHT = 2;
            public static final int DARK = 3;
        }

        public static final String DEFAULT = "Default";
        public static final String AUTO = "Auto";
        public static final String LIGHT = "Light";
        public static final String DARK = "Dark";
    }

    public static class NightMode {
        private NightMode() {

        }

        public class Index {
            public static final int YES = 0;
            public static final int NO = 1;
            public static final int AUTO = 2;
        }

        public static final String YES = "YES";
        public static final String NO = "NO";
        public static final String AUTO = "AUTO";
    }

    public static class Gender {
        private Gender() {

        }

        public class Index {
            private Index() {

            }

            public static final int MALE = 0;
            public static final int FEMALE = 1;
        }

        public static final String FEMALE  = "female";
        public static final String MALE  = "male";
    }

    public static class DateFormat {
        private DateFormat() {

        }

        public class Index {
            private Index() {

            }

            /**
             * Pairing is by name: Index.MMDD = 1 goes with the label "yyyymmdd", and Index.DDMM =
             * 2 with "ddmmyyyy".
             */
            public static final int MMDD = 1;
            public static final int DDMM = 2;
        }

        public static final String MMDD = "yyyymmdd";
        public static final String DDMM = "ddmmyyyy";
    }

    public static class Units {
        private Units() {

        }

        public class Index {
            private Index() {

            }

            public static final int METRIC = 1;
            public static final int IMPERIAL = 2;
        }

        public static final String METRIC = "Metric";
        public static final String IMPERIAL = "Imperial";
    }

    public static class Languages {
        private Languages() {

        }

        public class Index {
            private Index() {

            }


            /**
             * Here each index is a String code paired with a display name, "en" with "English" and
             * "ge" with "German", rather than an int as in every other Index class in this file.
             */
            public static final String ENGLISH = "en";
            public static final String GERMAN = "ge";
        }

        public static final String ENGLISH = "English";
        public static final String GERMAN = "German";
    }

    public static class RemoteControlResponseTime {

        private RemoteControlResponseTime() {

        }

        public class Index {

            private Index() {

            }

            public static final int FAST = 1;
            public static final int MODERATE = 2;
            public static final int SLOW = 3;
        }

        public static final String FAST = "Fast";
        public static final String MODERATE = "Moderate";
        public static final String SLOW = "Slow";
    }

    /**
     * Uses the same codes 1 to 3 and the same three labels as RemoteControlResponseTime, but the
     * two are separate constants, so editing one leaves the other unchanged.
     */
    public static class HeartRateResponseTime {

        private HeartRateResponseTime() {

        }

        public class Index {

            private Index() {

            }

            public static final int FAST = 1;
            public static final int MODERATE = 2;
            public static final int SLOW = 3;
        }

        public static final String FAST = "Fast";
        public static final String MODERATE = "Moderate";
        public static final String SLOW = "Slow";
    }

    public static class HeartRateType {

        private HeartRateType() {

        }

        public class Index {
            private Index() {

            }

            public static final int ANT = 1;
            public static final int BLUETOOTH = 2;
        }

        public static final String ANT = "ANT+";
        public static final String BLUETOOTH = "Bluetooth";
    }

    public static class Mode {

        private Mode() {

        }

        public class Index {
            private Index() {
            }

            public static final int PACE = 1;
            public static final int SPEED = 2;
        }

        public static final String PACE = "Pace";
        public static final String SPEED = "Velocity";
    }

    public static class TimeFormat {

        private TimeFormat() {

        }

        public class Index {
            private Index() {
            }

            public static final int H12 = 1;
            public static final int H24 = 2;
        }

        /**
         * Labels are declared H24 first while Index numbers H12 as 1 and H24 as 2, so declaration
         * order says nothing about the code; match label and index by name.
         */
        public static final String H24 = "24h";
        public static final String H12 = "12h";
    }

}
