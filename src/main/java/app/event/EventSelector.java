package app.event;

import com.elviro.common.HostListener;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * 事件选择器
 * @description 给出了权重就可以按照权重大小随机选出事件
 *
 */
public class EventSelector implements HostListener{
	
	/** store all events */
	private Vector events = new Vector();
	
	/** store all events again for restore */
	private Vector snapshot = new Vector();
	
	/** store all lifecycle for all events */
	private Hashtable limits = new Hashtable();
	
	/** total weight */
	private double totalWeight = 0;
	
	/** Random no. generator */
	private static Random random = new Random();
	
	private boolean closed = false;
	private boolean debug = false;

	/** does nothing */
    public void skip(String error){}
	
	
	/**
	 * add a new event to Vector
	 * @param dEvent the event you want to add
	 */
	public void addEvent(WeightedEvent dEvent){
		events.addElement(dEvent);
		// The snapshot keeps a clone with the weight as added. restoreWeights matches the two
		// vectors by position, so only addEvent and clear may change them, and both keep them in
		// step.
		snapshot.addElement(dEvent.clone());
	}
	
	/**
	 * remove all events
	 */
	public void clear(){
		events.removeAllElements();
		snapshot.removeAllElements();
	}
	
	/**
	 * show the content of the whole events
	 * @return print all elements
	 */
	public String toString(){
		String value = "\n";
		int len = events.size();
		for (int i=0;i<len;i++)
			value +=events.elementAt(i)+"\n";
		return value;
	}
	
	/**
	 * refresh and recompute the highLimit and lowLimit
	 */
	public void refresh(){
		computeLimits();
	}
	
	/**
	 * compute the weighted range for all events 
	 */
	public void computeLimits()
	{
		// Weights map onto [0,10000) as half-open ranges in list order, each of width
		// weight/total*10000 truncated. Example 0.61, 0.4, 0: total 1.01, event1 [0,6039), event2
		// [6039,9999), and event3 [10000,10000), which is empty.
		totalWeight = 0;
		
		//compute total weight
		int len= events.size();
		for(int i = 0; i< len; i++){
			WeightedEvent tev = (WeightedEvent)events.elementAt(i);
			totalWeight += tev.getRight();
		}
		
		// When the total is zero, limits keeps its old ranges and pickEvent returns null.
		if (totalWeight == 0) return;
		
		int preUp = 0;
		
		Limits lim = null;
		WeightedEvent evlr = null;
		
		for(int i= 0; i< len; i++)
		{
			lim = new Limits();
			evlr = (WeightedEvent)events.elementAt(i);
			
			lim.low = preUp;//下界等于上一个的上界
			lim.high = lim.low + (int) (evlr.getRight()/totalWeight * 10000);
					
			// The last high is forced to 10000 so the ranges still reach the top after truncation.
			if (i == len-1){//if it is the last item in Vector,the upper bound must be 10000,so that i can choose a random among 10000
				lim.high = 10000;
				// A zero-weight last event gets an empty range that no draw can hit.
				if (evlr.getRight()/totalWeight == 0)lim.low = 10000;
			}
			preUp = lim.high;
			
			// Keys are the WeightedEvent objects; WeightedEvent does not override equals or
			// hashCode, so lookup is by identity.
			limits.put(evlr, lim);
		}
		
	}
	
	/**
	 * restore the weight for every event
	 */
	public void restoreWeights(){
		// Weights are copied back by index, which relies on events and snapshot having the same
		// order.
		int len = snapshot.size();
		for(int i=0; i<len;i++)
			((WeightedEvent)events.elementAt(i)).setRight(((WeightedEvent)snapshot.elementAt(i)).getRight());
	}
	
	/**
	 * simulate this component has been executed and then analyze this result 
	 * @param args
	 */
	public static void main(String args[]){
		
		//new a EventSelector object
		EventSelector evlr = new EventSelector();
		
		//new three WeightedEvent objects
		WeightedEvent event1 = new WeightedEvent("event1", 0.61);
		WeightedEvent event2 = new WeightedEvent("event2", 0.4);
		WeightedEvent event3 = new WeightedEvent("event3", 0);
		
		//add to EventSealector
		evlr.addEvent(event1);
		evlr.addEvent(event2);
		evlr.addEvent(event3);
		evlr.computeLimits(); 
		
		int i=0;
		int event1Count = 0;
		int event2Count = 0;
		int event3Count = 0;
		while(i<100){
			Object picked = evlr.pickEvent();
			if ((picked + "").equals("event1"))event1Count +=1;
			else if ((picked + "").equals("event2"))event2Count +=1;
			else if ((picked + "").equals("event3"))event3Count +=1;	
			i+=1;
		}
		
		System.out.println("event1 occur times: " + event1Count );
		System.out.println("event2 occur times: " + event2Count );
		System.out.println("event3 occur times: " + event3Count );
		
		// event3 now differs from its snapshot, which still holds weight 0.
		event3.setRight(3);
		event3.setEvent("change event3");
		
		evlr.computeLimits(); 
		
		System.out.println("event3 : " + event3);
		
		int len = evlr.getSnapshots().size();
		for(int jj=0; jj<len;jj++){
			System.out.println("" + evlr.getSnapshots().elementAt(jj));
		}
		
	}
	
	/**
	 * choose a specific event and scale it's weight
	 * @param event
	 * @param multiple
	 */
	public void scaleWeight(Object event, double multiple){
		int len = events.size();
		WeightedEvent tev = null;
		for (int i=0; i<len; i++)
		{
				tev = (WeightedEvent)events.elementAt(i);
				if ( tev.getEvent().equals(event))
					{
						tev.setRight(tev.getRight()*multiple);
						if (debug)System.out.println("event:" + tev);
						break;
					}
		}
	}
	
	/** 
	 * specify an event whether changed comparing to snapshot
	 * @param event
	 * @return true if changed 
	 */
	public boolean isChanged(Object event){
		// A single event with a nonzero total never counts as changed. An unknown event reads 0 in
		// both lookups and so counts as unchanged.
		if (events.size()==1 && totalWeight!=0) return false;//只有一个元素的时候直接返回false
		else if( getSnapshotWeight(event) != getWeight(event))return true;
		else return false;
	}
	
	/**
	 * get a event's weight in snapshot
	 * @param event
	 * @return weight of the event
	 */
	public double getSnapshotWeight(Object event){
		int len = events.size();
		WeightedEvent ev = null;
		for(int i=0; i<len; i++){
			ev = (WeightedEvent)snapshot.elementAt(i);
			if (ev.getEvent().equals(event))
				return ev.getRight();
		}
		// A missing event reads as weight 0, the same as a zero-weight event.
		return 0;
	}
	
	/**
	 * get a event's weight
	 * @param event 
	 * @return weight of this event
	 */
	public double getWeight(Object event){
		int len = events.size();
		WeightedEvent ev = null;
		for(int i=0; i<len; i++){
			ev = (WeightedEvent)events.elementAt(i);
			if (ev.getEvent().equals(event))
				return ev.getRight();
		}
		return 0;
	}
	
	/**
	 * set the specific event's weight to the given value
	 * @param event
	 * @param value
	 */
	public void setWeight(Object event, double value){
		int len = events.size();
		WeightedEvent tev = null;
		for (int i=0; i<len; i++)
		{
				tev = (WeightedEvent)events.elementAt(i);
				if ( tev.getEvent().equals(event))
				{
					tev.setRight(value);	
					if (debug)System.out.println("event:" + tev);
					break;
				}
		}
	}
	
	/**
	 * rand a number to choose a event
	 * @return a object which is chose
	 */
	public Object pickEvent(){
		// totalWeight and the ranges date from the last computeLimits; setWeight and scaleWeight
		// take effect only after refresh.
		if (totalWeight == 0){
			if (debug) System.out.println("all impossible!!!!  :(");
			return null;
		}
		
		Object temp=null;
		int len = events.size();
		// A lone event is returned whatever its weight, skipping the draw.
		if (len==1) return	(((WeightedEvent)events.elementAt(0)).getEvent());//优化点
		
		int rand = random.nextInt(10000);
		WeightedEvent evlr = null;
		Limits lim = null;
		
		for (int i=0; i<len; i++){
			evlr = null;
			try{
				evlr = (WeightedEvent)events.elementAt(i);
			}catch(Exception e){
				// If the vector shrinks during the loop, the pick yields null.
				return null;
			}
			lim = (Limits)limits.get(evlr);
			
			if (debug){
				System.out.println("limits.low：" + lim.low);
				System.out.println("limits.high：" + lim.high);
			}
			
			// The ranges are disjoint, so at most one event matches and no break is needed.
			if (rand >= lim.low && rand < lim.high){
				temp = evlr.getEvent();
			}
		}
		// If no range matched, the first event is used. In the example above, a draw of 9999 lands
		// in this branch.
		if (temp ==null){
			if (debug){
				System.err.println("error probability");
			}//逻辑错误，可能概率大于1
			if (len>0)temp = ((WeightedEvent)events.elementAt(0)).getEvent();
			else temp = null;
		}
		return temp;
	}
	
	/**
	 * return the Vector of events
	 * @return the events
	 */
	public Vector getEvents() {
		return events;
	}
	
	/**
	 * return size of events
	 * @return size of events 
	 */
	public int size2(){
		return events.size();
	}
	
    /* (non-Javadoc)
     * @see HostListener#close()
     */
    public void close(){
    	closed = true;
    }
    
    /**
     * @return Returns the closed.
     */
    public boolean isClosed(){
    	return closed;
    }

	/**
	 * @param closed The closed to set.
	 */
	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	/**
	 * @return Returns the snapshot.
	 */
	public Vector getSnapshots() {
		return snapshot;
	}

	
}
