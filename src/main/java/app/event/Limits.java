package app.event;

/**
 * 下限和上限(左闭右开)
 * @description 用于标识各事件的随机数区间的左右限
 *
 */
class Limits{
	/** lower bound */
	public int low = 0;
	
	/** upper bound */
	public int high = 10000;
}// Limits
