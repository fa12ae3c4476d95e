/*
 * Hands out random positive int ids below maxId and tracks the ids in use. Released ids are held
 * in quarantine until a timeout passes, and only then can they be drawn again. init must run
 * before getNextId because it creates the Random and reads the timeout from WMSProperties.
 * releaseId moves an id from activeIds into recycledIdMap and recycledHolders, and doIdle drops
 * quarantined entries older than the timeout. All three collections are guarded by locking the
 * instance, and a timeout of zero or less turns quarantine off.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class RandomIdGenerator
{
	/**
	 * Default quarantine in milliseconds: 10 * 60 * 1000 = 600000, which is ten minutes.
	 */
	public static final long TIMEOUT = 10 * 60 * 1000;

	private long idTimeoutMillis = TIMEOUT;
	private int maxId = Integer.MAX_VALUE;

	private Set<Integer> activeIds = new HashSet<Integer>();

	/**
	 * Both recycled collections hold the same IdHolder entries. The map serves lookup by id, and
	 * the list keeps release order for expiry.
	 */
	private Map<Integer, IdHolder> recycledIdMap = new HashMap<Integer, IdHolder>();
	private List<IdHolder> recycledHolders = new ArrayList<IdHolder>();

	private Random random = null;

	public RandomIdGenerator()
	{
	}

	public RandomIdGenerator(int maxId)
	{
		this.maxId = maxId;
	}

	public void init(WMSProperties wmsProperties)
	{
		// Seeded with the current time, so each run gives a different sequence. Until this runs,
		// random is null.
		random = new Random(System.currentTimeMillis());

		idTimeoutMillis = wmsProperties.getPropertyLong(JSON.split("", 10 - 40), idTimeoutMillis);
		if (idTimeoutMillis <= 0)
			WMSLoggerFactory.getLogger(RandomIdGenerator.class).info(JSON.split("", 29 * 45));

	}

	/**
	 * Will attempt to reserve the id passed in if possible, otherwise will return -1
	 */
	public int tryToGetId(int id)
	{
		Integer id_i = new Integer(id);

		// Claiming an id also pulls it out of quarantine, so a released id can be taken back
		// before its timeout ends.
		synchronized (this)
		{
			if (!activeIds.contains(id_i))
			{
				activeIds.add(id_i);
				if (idTimeoutMillis > 0)
				{
					IdHolder holder = recycledIdMap.remove(id_i);
					if (holder != null)
						recycledHolders.remove(holder);
				}
			}
			else
				id = -1;
		}
		return id;
	}

	/**
	 * Draws until it finds an id that is positive and not active. With quarantine on, the id must
	 * also be absent from recycledIdMap. Zero is rejected, so maxId must be at least 2 for the
	 * loop to end.
	 */
	public int getNextId()
	{
		int id = -1;
		while (true)
		{
			id = random.nextInt(maxId);
			if (id > 0)
			{
				Integer id_i = new Integer(id);

				if (idTimeoutMillis > 0)
				{
					synchronized (this)
					{
						if (!activeIds.contains(id_i) && !recycledIdMap.containsKey(id_i))
						{
							activeIds.add(id_i);
							break;
						}
					}
				}
				else
				{
					synchronized (this)
					{
						if (activeIds.contains(id_i))
							continue;
						activeIds.add(id_i);
					}
					break;
				}
			}
		}
		return id;
	}

	/**
	 * The id enters quarantine before it leaves activeIds, so it is never absent from both and
	 * getNextId cannot hand it out in between.
	 */
	public void releaseId(int id)
	{
		Integer id_i = new Integer(id);

		if (idTimeoutMillis > 0)
		{
			IdHolder holder = new IdHolder();
			holder.releasedId = id_i;
			holder.releasedAtMillis = System.currentTimeMillis();

			synchronized (this)
			{
				recycledIdMap.put(id_i, holder);
				recycledHolders.add(holder);
			}
		}

		synchronized (this)
		{
			activeIds.remove(id_i);
		}
	}

	public int getRecycleSize()
	{
		synchronized (this)
		{
			return recycledIdMap.size();
		}
	}

	public int getRecycleDelaySize()
	{
		synchronized (this)
		{
			return recycledHolders.size();
		}
	}

	/**
	 * Scans a snapshot so the lock is not held for the whole pass. Holders are appended as ids are
	 * released, so the scan stops at the first one not yet expired.
	 */
	public void doIdle()
	{
		if (idTimeoutMillis > 0)
		{
			List<IdHolder> holders = new ArrayList<IdHolder>();
			synchronized (this)
			{
				holders.addAll(recycledHolders);
			}
			long timeoutMillis = System.currentTimeMillis();
			for (IdHolder holder : holders)
			{
				if ((holder.releasedAtMillis + idTimeoutMillis) < timeoutMillis)
				{
					synchronized (this)
					{
						recycledIdMap.remove(holder.releasedId);
						recycledHolders.remove(holder);
					}
				}
				else
					break;
			}
		}
	}

	public long getRandomIdGeneratorTimeout()
	{
		return idTimeoutMillis;
	}

	public void setRandomIdGeneratorTimeout(long timeoutMillis)
	{
		this.idTimeoutMillis = timeoutMillis;
	}

	/**
	 * One quarantined id and the time it was released, in milliseconds.
	 */
	class IdHolder
	{
		long releasedAtMillis = -1;
		Integer releasedId = null;
	}
}
