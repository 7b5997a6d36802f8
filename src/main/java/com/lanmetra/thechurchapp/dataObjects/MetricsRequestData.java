/*
 * Reads and writes the queued metrics body with a Gson built per call. The builder registers an
 * instance creator that returns this object, so parseJson fills this request in place and does not
 * create a new one. addMetric then appends to the list, and toJson writes the whole list out
 * again.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.lanmetra.util.StringUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The body of the queued metrics request: the metrics collected until the queue is sent, as
 * {"metrics":[...]}.
 */
public class MetricsRequestData
{
	@Expose
	public List<MetricData> metrics = new ArrayList<MetricData>();

	public MetricsRequestData()
	{
	}

	private GsonBuilder createGsonBuilder()
	{
		// The creator hands Gson this very object. That is why the result of fromJson can be
		// thrown away: the fields have already been set on this request.
		final MetricsRequestData request = this;
		return new GsonBuilder()
			.excludeFieldsWithoutExposeAnnotation()
			.registerTypeAdapter(MetricsRequestData.class, new InstanceCreator<MetricsRequestData>() {
				@Override
				public MetricsRequestData createInstance(Type type)
				{
					return request;
				}
			});
	}

	/**
	 * Fills this request from a queued body; an empty body leaves it empty.
	 */
	public void parseJson(String json)
	{
		if (!StringUtils.isNotEmpty(json))
			return;

		// When the body has a metrics array, the list built from that array replaces the current
		// one, so metrics added before parseJson are dropped.
		createGsonBuilder().create().fromJson(json, MetricsRequestData.class);
		// A body with "metrics": null would otherwise leave the list null and make addMetric fail.
		if (metrics == null)
			metrics = new ArrayList<MetricData>();
	}

	/**
	 * The metric is written out by the next toJson; callers that reuse the object change it only
	 * after that.
	 */
	public void addMetric(MetricData metric)
	{
		if (metric != null)
			metrics.add(metric);
	}

	public String toJson()
	{
		// Only exposed fields are written, so any non-exposed fields are left out of the body.
		return createGsonBuilder().create().toJson(this);
	}
}
