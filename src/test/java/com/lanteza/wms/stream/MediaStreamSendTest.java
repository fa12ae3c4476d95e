package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.request.RequestFunction;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MediaStreamSendTest
{
	@Test
	public void sentDataReachesTheStreamCallbackAsADataMessage()
	{
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(new MediaStreamMap(null), 1, new WMSProperties());
		final List<String> seen = new ArrayList<String>();
		stream.registerCallback("onCue", new IMediaStreamCallback()
		{
			public void onCallback(IMediaStream s, RequestFunction function, AMFDataList params)
			{
				seen.add(function.getType() + " " + params.getString(1));
			}
		});
		stream.send("onCue", "a");
		stream.sendAMF3("onCue", "b");
		assertEquals("[18 a, 15 b]", seen.toString());
	}
}
