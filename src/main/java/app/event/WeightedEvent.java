package app.event;

/**
 * 一个权重事件
 * @description 封装了权重的事件
 *
 */
public class WeightedEvent implements Cloneable{
	
	/** weight of this event */
	private double right = 0;
	
	/** event of this weightedEvent */
	private Object event = null;
	
	/** constructor 1 */
    public WeightedEvent(Object obj, double dr){
    	event = obj;
    	right = dr;
    }
    

    public double getRight() {
		return right;
	}
	public void setRight(double right) {
		this.right = right;
	}
	public Object getEvent() {
		return event;
	}
	public void setEvent(Object event) {
		this.event = event;
	}
	public String toString(){
    	return "eventObj:" + event + "     right:" + right;
    }
    public Object clone() {
        try {
            // The copy is shallow: the clone shares the same event object but has its own weight,
            // so setRight on one does not affect the other.
            return (WeightedEvent) super.clone();
        } catch (CloneNotSupportedException e) {
            // this shouldn't happen, since we are Cloneable
            throw new InternalError(e.toString());
        }
    }
    
}// WeighedEvent
