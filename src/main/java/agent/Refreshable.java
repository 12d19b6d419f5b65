package agent;

/**
 * Told by an AgentScreen when its selection moves
 */
public interface Refreshable {

	/**
	 * @param index the id of the selected row
	 * @param isSelected whether that row is a contact (index 0 and up)
	 */
	void setContactCommand(AgentScreen s, int index, boolean isSelected);
}
