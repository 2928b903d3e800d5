/*
 * Response holding one Schedule object, set and read through plain accessors alongside
 * SecPKIResponse's result and errors; the field is null until setSchedule runs.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class ScheduleResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100007L;

	private welroren.bo.Schedule schedule;

	public ScheduleResponse() {
	}

	public ScheduleResponse(int result, String errors) {
		super(result, errors);
	}

	/**
	 * Schedule result
	 */
	public void setSchedule(welroren.bo.Schedule schedule) {
		this.schedule = schedule;
	}

	public welroren.bo.Schedule getSchedule() {
		return this.schedule;
	}

}
