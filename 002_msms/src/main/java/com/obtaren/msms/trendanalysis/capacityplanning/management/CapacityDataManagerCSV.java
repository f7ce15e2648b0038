/*
 * Writes each system's capacity samples to a comma-separated text resource and reads such a
 * resource back into a map keyed by system id. The file starts with a version line and ends with
 * an end marker. Between them, each system has a header line followed by its sample lines, then a
 * header and sample lines for each domain and each pool. Loading is a line-by-line state machine
 * in which the last header seen decides how the following sample lines are parsed. A file with an
 * older version number is loaded and then rewritten in the current layout.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.management;

import com.obtaren.msms.engine.MsmsMonitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CapacityDataManagerCSV extends AbstractCapacityDataManager {

    private static final long serialVersionUID = 1L;

    /**
     * Plain comma, so commas inside header ids and names survive only because those fields are
     * quoted and loaded with splitFields.
     */
    private static final String SEPARATOR = ",";

    private static final String NEW_LINE = "\n";

    /**
     * The header prefixes are matched with startsWith on load, so a sample line must never begin
     * with one of these words.
     */
    private static final String POOL_PREFIX = "pool_start";

    private static final String SYSTEM_PREFIX = "system_start";

    private static final String DOMAIN_PREFIX = "domain_start";

    /**
     * The loader reports success only if it reads this marker, so a file cut off before it loads
     * as a failure.
     */
    private static final String CAPACITY_DATA_FILE_END = "capacity_data_file_end";

    private static final String VERSION_HEADLINE = "version";

    /**
     * Written as "2.0" by float-to-string concatenation. On load, a smaller number triggers a
     * rewrite and a larger one is rejected.
     */
    private static final float version = 2.0f;

    /**
     * The Constructor.
     *
     * @param monitor
     *            the monitor.
     */
    public CapacityDataManagerCSV(MsmsMonitor monitor) {
        super(monitor);
    }

    /**
     * Passes the registration flag and the samples resource name straight to the base class.
     */
    public CapacityDataManagerCSV(MsmsMonitor monitor, boolean shouldRegisterForPesistencyManager,
            String samplesResourceName) {
        super(monitor, shouldRegisterForPesistencyManager, samplesResourceName);
    }

    /**
     * Writes the whole resource in one pass: a version line, every system's block, then the end
     * marker. Any IOException from the resource propagates to the caller; otherwise the method
     * returns true.
     */
    @Override
    public boolean persistSystemsData() throws IOException {

        // persist version header:
        addVersionHeadline();

        // iterate over all system data objects
        for (SystemSamplesData systemData : data.values()) {
            appendSystemData(systemData);
        }

        // make sure eof - marker is added
        addEndOfFileMarker();

        return true;
    }

    private void addVersionHeadline() throws IOException {
        // Produces "version,2.0" followed by a blank line; the loader reads the number back from
        // the second comma field.
        persistentResource.addContent(VERSION_HEADLINE + SEPARATOR + version + NEW_LINE + NEW_LINE);
    }

    private void addEndOfFileMarker() throws IOException {
        persistentResource.addContent(CAPACITY_DATA_FILE_END + NEW_LINE);
    }

    /**
     * One StringBuilder is shared by the three writers below. The system writer must run first,
     * because the loader creates the system object when it meets the system header and attaches
     * later domain and pool samples to it.
     */
    private void appendSystemData(SystemSamplesData systemData) throws IOException {
        StringBuilder sb = new StringBuilder();

        appendSystemData(systemData, sb);
        appendDomainData(systemData, sb);
        appendPoolsData(systemData, sb);

        // Blank line separating system blocks; the loader skips empty lines.
        persistentResource.addContent(NEW_LINE);
    }

    /**
     * Header layout is prefix, quoted id, quoted name, quoted last-sample timestamp, then the
     * unquoted total hard capacity, which matches fieldParts[1..4] in the loader.
     */
    private void appendSystemData(SystemSamplesData systemData, StringBuilder sb) throws IOException {
        // appending system data to string builder
        sb.append(SYSTEM_PREFIX).append(SEPARATOR).append(wrapInQuotes(systemData.systemId)).append(SEPARATOR)
                .append(wrapInQuotes(systemData.systemName)).append(SEPARATOR)
                .append(wrapInQuotes(systemData.getLastSampleTimestamp() + "")).append(SEPARATOR)
                .append(systemData.systemTotalHardCapacity).append(NEW_LINE);
        persistentResource.addContent(sb.toString());

        // clearing string builder
        sb.delete(0, sb.length());

        // append each sample
        for (Sample singleSample : systemData.systemSamples) {
            persistentResource.addContent(singleSample.getAsCSVString() + NEW_LINE);
        }
        // This newline stays in the shared builder, so the next header written through it is
        // preceded by a blank line.
        sb.append(NEW_LINE);
    }

    /**
     * Each pool becomes a header line of prefix, quoted id, quoted name and available hard
     * capacity, followed by one line per PoolSample.
     */
    private void appendPoolsData(SystemSamplesData systemData, StringBuilder sb) throws IOException {
        String poolId, poolName;
        int poolAvailableHardCapacity;

        // iterate over all pool samples data objects in the systemData object.
        for (Map.Entry<String, List<PoolSample>> poolEntry : systemData.poolsSamples.entrySet()) {
            poolId = poolEntry.getKey();
            // A missing name is written as an empty quoted string and loads back as "".
            poolName = systemData.poolIdToName.get(poolId);

            // if for some reason a pool name does not exist for a given poolId
            // - it is written with an empty name
            if (poolName == null) {
                log.info("pool with id: " + poolId + " was inserted with an empty name to the sampled data.");
                poolName = "";
            }

            // The available hard capacity is looked up by the same pool id used as the key of the
            // samples map.
            poolAvailableHardCapacity = systemData.poolIdToAvailableHardCapacity.get(poolId).intValue();

            // appending pool data to string builder
            sb.append(POOL_PREFIX).append(SEPARATOR).append(wrapInQuotes(poolId)).append(SEPARATOR)
                    .append(wrapInQuotes(poolName)).append(SEPARATOR).append(poolAvailableHardCapacity)
                    .append(NEW_LINE);
            persistentResource.addContent(sb.toString());

            // clearing string builder for next pool
            sb.delete(0, sb.length());

            // append each sample
            List<PoolSample> currentPoolSamples = poolEntry.getValue();
            for (PoolSample singleSample : currentPoolSamples) {
                persistentResource.addContent(singleSample.getAsCSVString() + NEW_LINE);
            }
            sb.append(NEW_LINE);
        }
    }

    /**
     * Same block layout as pools, but the header's last field is the domain's total hard capacity.
     */
    private void appendDomainData(SystemSamplesData systemData, StringBuilder sb) throws IOException {
        String domainId, domainName;
        Integer domainTotalHardCapacity;

        // iterate over all domain samples data objects in the systemData object.
        for (Map.Entry<String, List<DomainSample>> domainEntry : systemData.domainSamples.entrySet()) {
            domainId = domainEntry.getKey();
            domainName = systemData.domainIdToName.get(domainId);

            // if for some reason a domain name does not exist for a given domainId
            // - it is written with an empty name
            if (domainName == null) {
                log.info("domain with id: " + domainId + " was inserted with an empty name to the sampled data.");
                domainName = "";
            }

            domainTotalHardCapacity = systemData.domainIdToTotalHardCapacity.get(domainId);

            // appending domain data to string builder
            sb.append(DOMAIN_PREFIX).append(SEPARATOR).append(wrapInQuotes(domainId)).append(SEPARATOR)
                    .append(wrapInQuotes(domainName)).append(SEPARATOR).append(domainTotalHardCapacity)
                    .append(NEW_LINE);
            persistentResource.addContent(sb.toString());

            // clearing string builder for next domain
            sb.delete(0, sb.length());

            // append each sample
            List<DomainSample> currentDomainSamples = domainEntry.getValue();
            for (DomainSample singleSample : currentDomainSamples) {
                persistentResource.addContent(singleSample.getAsCSVString() + NEW_LINE);
            }
            sb.append(NEW_LINE);
        }
    }

    /**
     * Returns true only if the version line is acceptable, the end marker was seen and no
     * exception occurred. On an upgrade, the result is instead that of the rewrite. Any parse or
     * read failure clears dataContainer, so a partly filled map is never left behind.
     */
    @Override
    public boolean loadSystemDataFromResource(InputStream inputStream, Map<String, SystemSamplesData> dataContainer) {

        boolean finishedSuccessfully = false;
        boolean needDumpVersionUpdate = false;

        BufferedReader br = null;

        try {
            log.info("Trying to load capacity sampled data from resource.");
            br = new BufferedReader(new InputStreamReader(inputStream));

            // At most one of these flags is true at a time. It routes unprefixed lines to the
            // system, domain or pool sample parser, and a sample line seen before any header is
            // ignored.
            boolean inSystem = false, inPool = false, inDomain = false;

            String currentPoolId = null;
            String currentPoolName = null;
            int currentPoolAvailableHardCapacity = -1;

            String currentDomainId = null;
            String currentDomainName = null;
            int currentDomainTotalHardCapacity = -1;

            SystemSamplesData currentSystemData = null;

            String line = br.readLine();

            // The first line must be the version line; an empty stream or a headerless file fails
            // here, before any data is touched.
            if (line == null || !line.startsWith(VERSION_HEADLINE)) {
                log.error("incompatible resource structure - no version is specified.");
                return false;
            }

            String[] versionParts = line.split(SEPARATOR);
            // Reading "version,1.5" gives 1.5, which is below 2.0, so the file is loaded and later
            // rewritten. Reading "version,3.0" is rejected at once, without loading.
            Float datVersion = Float.valueOf(versionParts[1]);
            if (datVersion < version) {
                log.info("Found older samples file structure [version: " + datVersion + "]");
                needDumpVersionUpdate = true;
            } else if(datVersion > version) {
                log.error("incompatible resource version.");
                return false;
            }

            while ((line = br.readLine()) != null) {

                if (line.isEmpty()) {
                    continue;
                }

                // Setting success does not stop the loop; any later lines are still read.
                if (line.startsWith(CAPACITY_DATA_FILE_END)) {
                    // end of file indicates file is valid
                    finishedSuccessfully = true;
                } else if (line.startsWith(SYSTEM_PREFIX)) {
                    currentSystemData = new SystemSamplesData();
                    inSystem = true;
                    inPool = false;
                    inDomain = false;

                    // Header lines use splitFields so a quoted id or name containing a comma stays
                    // one field. For example, system_start,"a,b","n","17",40 yields the id a,b,
                    // the name n, timestamp 17 and capacity 40.
                    String[] fieldParts = splitFields(line);
                    currentSystemData.systemId = stripQuotes(fieldParts[1]);
                    currentSystemData.systemName = stripQuotes(fieldParts[2]);
                    currentSystemData.lastSampleTimestamp = Long.parseLong(stripQuotes(fieldParts[3]));
                    currentSystemData.systemTotalHardCapacity = Integer.valueOf(fieldParts[4]);
                    // A later header with the same system id replaces the earlier entry in the
                    // container.
                    dataContainer.put(currentSystemData.systemId, currentSystemData);
                    continue;

                } else if (line.startsWith(DOMAIN_PREFIX)) {

                    // A domain header only switches the mode and remembers id, name and capacity.
                    // The samples that follow are added to currentSystemData under that domain.
                    String[] fieldParts = splitFields(line);

                    // setting parsing mode:
                    inSystem = false;
                    inPool = false;
                    inDomain = true;

                    currentDomainId = stripQuotes(fieldParts[1]);
                    currentDomainName = stripQuotes(fieldParts[2]);
                    currentDomainTotalHardCapacity = Integer.valueOf(fieldParts[3]);

                } else if (line.startsWith(POOL_PREFIX)) {

                    String[] fieldParts = splitFields(line);

                    // setting parsing mode:
                    inSystem = false;
                    inPool = true;
                    inDomain = false;

                    currentPoolId = stripQuotes(fieldParts[1]);
                    currentPoolName = stripQuotes(fieldParts[2]);
                    currentPoolAvailableHardCapacity = Integer.valueOf(fieldParts[3]);
                } else if (inSystem) {

                    // Sample lines carry no quoted commas, so a plain split is enough. The first
                    // field is the quoted timestamp and the second is the value.
                    String[] fieldParts = line.split(SEPARATOR);
                    String timestampStr = stripQuotes(fieldParts[0]);
                    currentSystemData.appendSystemSample(Long.parseLong(timestampStr),
                            Integer.valueOf(fieldParts[1]).intValue(), -1);
                } else if (inDomain) {

                    String[] fieldParts = line.split(SEPARATOR);
                    String timestampStr = stripQuotes(fieldParts[0]);
                    long timestamp = Long.parseLong(timestampStr);

                    int allocatedHardSize = Integer.valueOf(fieldParts[1]);
                    int usedHardSize = Integer.valueOf(fieldParts[2]);
                    // The field order here is timestamp, allocated, used, snapshot reserved. It is
                    // the order DomainSample writes in its CSV string.
                    int aggregated_snapshot_reserved_size = Integer.valueOf(fieldParts[3]);
                    currentSystemData.appendDomainSample(currentDomainId, currentDomainName, new DomainSample(
                            timestamp, allocatedHardSize, usedHardSize, aggregated_snapshot_reserved_size), currentDomainTotalHardCapacity);

                } else if (inPool) {

                    String[] fieldParts = line.split(SEPARATOR);
                    String timestampStr = stripQuotes(fieldParts[0]);

                    int usedHardCapacity = Integer.valueOf(fieldParts[1]);
                    // Old-layout pool lines have only a timestamp and used capacity, so hard
                    // capacity and snapshot reserved stay -1 for them.
                    int hardCapacity = -1;
                    int snapshotReservedCapacity = -1;

                    // in case the data was not saved with the legacy format,
                    // we also load the hard capacity and the snapshot reserved.
                    if (fieldParts.length == 4) {
                        hardCapacity = Integer.valueOf(fieldParts[2]);
                        snapshotReservedCapacity = Integer.valueOf(fieldParts[3]);
                    }

                    currentSystemData.appendPoolSample(currentPoolId, currentPoolName, new PoolSample(
                            Long.parseLong(timestampStr), usedHardCapacity, hardCapacity, snapshotReservedCapacity),
                            currentPoolAvailableHardCapacity);
                }
            }
            // The rewrite runs only after the whole file has parsed. Its result replaces the
            // end-marker flag, and endDump in the finally block closes the dump it starts.
            if (needDumpVersionUpdate) {
                log.info("Upgrade samples file structure to version: "+version);
                persistentResource.startDump();
                finishedSuccessfully = persistSystemsData();
            }

        } catch (NumberFormatException e) {
            log.error("unsupported data type in resource.", e);
            dataContainer.clear();
            finishedSuccessfully = false;
        } catch (IOException e) {
            log.error("error while reading from persistent resource.", e);
            dataContainer.clear();
            finishedSuccessfully = false;
        } catch (RuntimeException e) {
            log.error("unsupported resource structure.", e);
            dataContainer.clear();
            finishedSuccessfully = false;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                // The dump started for an upgrade is ended even if the rewrite threw, so the
                // resource is not left mid-dump.
                if(needDumpVersionUpdate){
                    persistentResource.endDump();
                }
            } catch (IOException e) {
                log.error("Unexpected exception", e);
            }
        }

        return finishedSuccessfully;
    }

    /**
     * Drops the first and last character without checking that they are quotes; for example,
     * "\"abc\"" gives abc and "\"\"" gives "".
     */
    private static String stripQuotes(String str) {
        if (str == null || str.isEmpty()) {
            return "";
        }

        int len = str.length();
        return str.substring(1, len - 1);
    }

    /**
     * Splits a header line on commas, keeping commas that sit inside a quoted field. Quotes stay
     * in the returned fields.
     */
    private static String[] splitFields(String line) {
        List<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        char sep = SEPARATOR.charAt(0);
        boolean inQuotes = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (inQuotes) {
                if (c == '"' && (i + 1 == line.length() || line.charAt(i + 1) == sep)) {
                    inQuotes = false;
                }
                field.append(c);
            } else if (c == sep) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                if (c == '"' && field.length() == 0) {
                    inQuotes = true;
                }
                field.append(c);
            }
        }
        fields.add(field.toString());
        return fields.toArray(new String[fields.size()]);
    }

    /**
     * Null and empty both become "", so they load back as an empty string. The loader keeps
     * commas inside the quotes of a header field, so an id or name may contain a comma.
     */
    private static String wrapInQuotes(String str) {
        if (str == null || str.isEmpty()) {
            return "\"\"";
        }

        return "\"" + str + "\"";
    }
}
