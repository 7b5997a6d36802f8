/*
 * A plain Gson-bound record of one metric. Only the exposed fields are written, and
 * MetricsRequestData collects these records into its list.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

/**
 * One analytics event sent to the metrics url, for example a notification that was received or a
 * change of the notification permission.
 */
public class MetricData
{
	@Expose
	public String type;

	@Expose
	public String subtype;

	@Expose
	public String action;

	@Expose
	public String context;

	@Expose
	public String id;

	public MetricData()
	{
	}
}
