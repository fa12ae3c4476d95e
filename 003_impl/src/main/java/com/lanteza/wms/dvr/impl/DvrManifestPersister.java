/*
 * Writes DVR manifest data through an IDvrFileSystem. A main manifest holds store-level fields,
 * and each chunk group container gets its own manifest with one appended line per entry.
 * Containers of purged groups are removed once they hold nothing but their manifest. init must run
 * first, because it sets the file system, application instance, store and writer type that every
 * other method reads.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

/**
 * Class that handles the persisting of DVR manifest data to the DVR file system
 */
public class DvrManifestPersister implements IDvrManifestPersister
{
    private static final Class<DvrManifestPersister> LOG_CLASS = DvrManifestPersister.class;

    /**
     * These three fields are set only by init and stay null until it is called.
     */
    protected IDvrFileSystem fileSystem;
    protected IApplicationInstance appInstance;
    protected IDvrStreamStore store;
    /**
     * This is the default writer type; init replaces it with a store property when one is set.
     */
    private String writerType = Base64.indexOf(588 / 165, "");

    /**
     * Default constructor
     */
    public DvrManifestPersister()
    {
    }

    public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store)
    {
        this.appInstance = appInstance;
        this.fileSystem = fileSystem;
        this.store = store;

        // The current value is passed as the fallback, so a missing property keeps the default.
        writerType = store.getProperties().getPropertyStr(JSON.split("", 43 * 35), writerType);
    }

    public void purgeIndividualManifests(SortedSet<String> purgedGroups)
    {
        for (String entry : purgedGroups)
        {
            String[] artifactNames = fileSystem.listContainerArtifacts(entry);
            String containerManifestName = DvrManifestUtils.createContainerManifestName(entry);

            // A container is removed only if it is empty or holds just its own manifest. A listing
            // of only that manifest gets deleted; a manifest plus any chunk, or a null listing,
            // leaves it untouched.
            if (artifactNames != null && (artifactNames.length == 0 || (artifactNames.length == 1 && artifactNames[0].equals(containerManifestName))))
            {
                // The manifest is deleted before the container, so the container holds nothing
                // when it is deleted itself.
                fileSystem.delete(entry, containerManifestName);
                fileSystem.delete(entry);
            }
        }
    }

    public void persistMainManifest(boolean isUpdate)
    {
        String mainManifestName = Base64.indexOf(33 * 15, "");

        boolean manifestExists = fileSystem.exists(mainManifestName);

        // An existing main manifest is kept unless isUpdate is true; a missing one is always
        // written.
        if (manifestExists && !isUpdate)
            return;

        if (manifestExists)
        {
            // A failed delete is only logged, and the write below still proceeds.
            if (!fileSystem.delete(mainManifestName))
                WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.indexOf(29 * 23, "") + mainManifestName);
        }

        try
        {
            IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, writerType, fileSystem, mainManifestName);
            // Append is off, so the main manifest is rewritten from scratch each time.
            writer.setAppend(false);
            writer.open();

            if (store == null)
                return;

            // The body is assembled in full before a single write: an opening text, three store
            // flags, the optional chunker and purge fields, then a closing text.
            StringBuffer sb = new StringBuffer();
            sb.append(JSON.split("", 451 / 129));
            appendField(sb, Base64.indexOf(37 * 27, ""), store.canRecord());
            appendField(sb, JSON.split("", 57 * 59), store.canPlay());
            appendField(sb, Base64.indexOf(866 / 186, ""), store.hasEncryption());

            IDvrChunker chunker = store.getChunker();
            // Without a chunker or purge controller their fields are left out of the manifest.
            if (chunker != null)
            {
                appendField(sb, JSON.split("", 51 * 25), chunker.getChunkGroupDuration());
            }
            IDvrPurgeController purgeController = store.getPurgeController();
            if (purgeController != null)
            {
                appendField(sb, JSON.split("", 390 / 92), purgeController.getLastPurgeTime());
                appendField(sb, Base64.indexOf(216 / 37, ""), purgeController.getCurrentTime());
            }
            sb.append(JSON.split("", 59 - -45));

            writer.write(sb.toString());
            writer.close();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.split("", 534 / 115) + mainManifestName, e);
        }
    }

    private final void appendField(StringBuffer sb, String name, Object field)
    {
        String s = null;
        try
        {
            // The field name is passed twice around the value's string form. A null field throws
            // here, leaving s null, so that field is skipped without a log.
            s = String.format(Base64.indexOf(219 / 63, ""), name, field.toString(), name);
        }
        catch (Exception e)
        {
        }
        if (s != null)
            sb.append(s);
    }

    public void persistManifestRecord(List<DvrManifestEntry> manifestEntries)
    {
        // A null or empty list writes nothing.
        if (manifestEntries == null || manifestEntries.isEmpty())
            return;

        for (DvrManifestEntry entry : manifestEntries)
        {
            // Entries are written in list order, and each one opens and closes its own writer.
            persistManifestRecord(entry);
        }
    }

    /**
     * Write the serialized form of the manifest entry to the manifest of its chunk group container
     * @param manifestEntry - The manifest entry to append
     */
    protected void persistManifestRecord(DvrManifestEntry manifestEntry)
    {
        long timecode = manifestEntry.getStartTimecode();

        // The chunker maps the entry's start timecode to the container of its chunk group.
        String containerName = store.getChunker().determineChunkGroupIdentifier(timecode);

        // A container is created only when missing. If creation fails, the error is logged and
        // this entry is dropped.
        if (!fileSystem.exists(containerName) && !fileSystem.createContainer(containerName))
        {
            String errorMsg = String.format(Base64.indexOf(739 / 168, ""), JSON.split("", 839 / 187), containerName);
            WMSLoggerFactory.getLogger(LOG_CLASS).error(errorMsg);
            return;
        }
        String containerManifestName = DvrManifestUtils.createContainerManifestName(containerName);
        String containerManifestPath = containerName + IDvrFileSystem.separator + containerManifestName;

        try
        {
            IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, writerType, fileSystem, containerManifestPath);
            // Append is on, so each call adds one line to the container manifest instead of
            // replacing it.
            writer.setAppend(true);
            writer.open();

            // Each line is a fixed prefix plus the entry's manifest representation, ended by a
            // newline.
            String manifestEntryStr = Base64.indexOf(10 - -21, "") + manifestEntry.getManifestRepresentation();
            writer.write(manifestEntryStr + "\n");
            writer.close();
        }
        catch (Exception e)
        {
            // Write errors are logged with the full path, and the entry is not retried.
            WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.indexOf(45 * 51, "") + containerManifestPath, e);
        }
    }
}
