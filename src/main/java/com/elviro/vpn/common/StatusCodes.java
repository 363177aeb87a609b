package com.elviro.vpn.common;

/**
 * Plain int constants. CODE_ONE, CODE_ONE_ALT and CODE_ONE_FLAG are all 1, so a value of 1 cannot
 * tell them apart, and one switch cannot list two of them as case labels because duplicate labels
 * do not compile. As static final compile-time constants their values are inlined into the classes
 * that use them, so changing a value requires recompiling those callers too.
 */
public class StatusCodes {

    /** Constant <code>CODE_ONE=1</code> */
    public static final int CODE_ONE = 1;
    /** Constant <code>CODE_ZERO=0</code> */
    public static final int CODE_ZERO = 0;
    /** Constant <code>CODE_SIX=6</code> */
    public static final int CODE_SIX = 6;
    /** Constant <code>CODE_ONE_ALT=1</code> */
    public static final int CODE_ONE_ALT = 1;
    /** Constant <code>CODE_TWO=2</code> */
    public static final int CODE_TWO = 2;
    /** Constant <code>CODE_THREE=3</code> */
    public static final int CODE_THREE = 3;
    /** Constant <code>CODE_FOUR=4</code> */
    public static final int CODE_FOUR = 4;
    /** Constant <code>CODE_FIVE=5</code> */
    public static final int CODE_FIVE = 5;

    /** Constant <code>CODE_SEVEN=7</code> */
    public static final int CODE_SEVEN = 7;

    /** Constant <code>CODE_EIGHT=8</code> */
    public static final int CODE_EIGHT = 8;

    /** Constant <code>CODE_NINE=9</code> */
    public static final int CODE_NINE = 9;

    /** Constant <code>CODE_TEN=10</code> */
    public static final int CODE_TEN = 10;

    /** Constant <code>CODE_ELEVEN=11</code> */
    public static final int CODE_ELEVEN = 11;

    /** Constant <code>CODE_TWELVE=12</code> */
    public static final int CODE_TWELVE = 12;

    /** Constant <code>CODE_THIRTEEN=13</code> */
    public static final int CODE_THIRTEEN = 13;

    /** Constant <code>CODE_FOURTEEN=14</code> */
    public static final int CODE_FOURTEEN = 14;
    /** Constant <code>CODE_FIFTEEN=15</code> */
    public static final int CODE_FIFTEEN = 15;
    /** Constant <code>CODE_SIXTEEN=16</code> */
    public static final int CODE_SIXTEEN = 16;
    /** Constant <code>CODE_SEVENTEEN=17</code> */
    public static final int CODE_SEVENTEEN = 17;
    /** Constant <code>CODE_EIGHTEEN=18</code> */
    public static final int CODE_EIGHTEEN = 18;
    /** Constant <code>CODE_NINETEEN=19</code> */
    public static final int CODE_NINETEEN = 19;
    /** Constant <code>CODE_HUNDRED=100</code> */
    public static final int CODE_HUNDRED = 100;
    /** Constant <code>CODE_THOUSAND=1000</code> */
    public static final int CODE_THOUSAND = 1000;
    /** Constant <code>CODE_THOUSAND_ONE=1001</code> */
    public static final int CODE_THOUSAND_ONE = 1001;
    /** Constant <code>CODE_THOUSAND_TWO=1002</code> */
    public static final int CODE_THOUSAND_TWO = 1002;
    /** Constant <code>CODE_TWENTY_THOUSAND=20000</code> */
    public static final int CODE_TWENTY_THOUSAND = 20000;
    /** Constant <code>CODE_TWENTY_THOUSAND_ONE=20001</code> */
    public static final int CODE_TWENTY_THOUSAND_ONE = 20001;
    /** Constant <code>CODE_ONE_FLAG=1</code> */
    public static final int CODE_ONE_FLAG = 1;
    /** Constant <code>CODE_MINUS_ONE=-1</code> */
    public static final int CODE_MINUS_ONE = -1;
    /** Constant <code>CODE_MINUS_NINE_NINE_NINE=-999</code> */
    public static final int CODE_MINUS_NINE_NINE_NINE = -999;

}
