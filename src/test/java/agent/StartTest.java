package agent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void startShowsTheMainMenu() throws Exception {
		assertEquals("Агент@mail.ru", AgentUi.mainList.getTitle());
		for (int id : new int[] {4, 2, 10, 5, 8}) {
			choose(AgentUi.mainList, -1);
		}
	}
}
