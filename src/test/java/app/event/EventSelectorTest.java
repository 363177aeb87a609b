package app.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class EventSelectorTest {

	private static int countA(EventSelector selector, int picks) {
		int a = 0;
		for (int i = 0; i < picks; i++) {
			if ("A".equals(selector.pickEvent())) {
				a++;
			}
		}
		return a;
	}

	@Test
	public void picksByWeightAndScaleAndRestoreChangeTheOdds() {
		EventSelector selector = new EventSelector();
		selector.addEvent(new WeightedEvent("A", 3));
		selector.addEvent(new WeightedEvent("B", 1));
		selector.computeLimits();

		// At 3:1, A should take 3000 of 4000 picks. The 300 margin allows for randomness.
		int a = countA(selector, 4000);
		assertTrue(a > 2700 && a < 3300, "A picked " + a + " of 4000 at weight 3:1");

		// 3 × 1/9 = 1/3 against B's 1, so A should now take about 1000 of 4000.
		selector.scaleWeight("A", 1.0 / 9); // 1:3
		selector.refresh();
		assertTrue(selector.isChanged("A"));
		a = countA(selector, 4000);
		assertTrue(a > 700 && a < 1300, "A picked " + a + " of 4000 at weight 1:3");

		selector.restoreWeights();
		selector.refresh();
		assertFalse(selector.isChanged("A"));
		a = countA(selector, 4000);
		assertTrue(a > 2700 && a < 3300, "A picked " + a + " of 4000 after restore");
	}
}
