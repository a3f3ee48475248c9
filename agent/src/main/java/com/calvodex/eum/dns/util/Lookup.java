package com.calvodex.eum.dns.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.Cache;
import org.xbill.DNS.Credibility;
import org.xbill.DNS.DClass;
import org.xbill.DNS.DNAMERecord;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.NameTooLongException;
import org.xbill.DNS.RRset;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SetResponse;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Looks up a name the way dnsjava's Lookup does (cache first, then the resolver, following CNAME
 * and DNAME answers, trying the search path), and in addition keeps what the monitors need from
 * the exchange: the header of each response keyed by question, the last response message, a
 * settable CNAME chain limit and a dig-like text of every query and answer.
 */
public final class Lookup {

    public static final int SUCCESSFUL = 0;
    public static final int UNRECOVERABLE = 1;
    public static final int TRY_AGAIN = 2;
    public static final int HOST_NOT_FOUND = 3;
    public static final int TYPE_NOT_FOUND = 4;

    private static final int DEFAULT_MAX_ITERATIONS = 16;
    private static final Name[] NO_ALIASES = new Name[0];

    private final Name name;
    private final int type;
    private final int dclass;
    private Resolver resolver;
    private List<Name> searchPath;
    private Cache cache;
    private int credibility = Credibility.NORMAL;
    private int ndots = 1;
    private int maxIterations = DEFAULT_MAX_ITERATIONS;

    private int iterations;
    private boolean foundAlias;
    private boolean done;
    private boolean doneCurrent;
    private List<Name> aliases;
    private Record[] answers;
    private int result;
    private String error;
    private boolean nxdomain;
    private boolean badresponse;
    private String badresponseError;
    private boolean networkerror;
    private boolean timedout;
    private boolean nametoolong;
    private boolean referral;

    private final HashMap<String, Header> responseHeaders = new HashMap<>();
    private Message responseMessage;
    private final StringBuilder digOutput = new StringBuilder();

    public Lookup(Name name, int type, int dclass) {
        Type.check(type);
        DClass.check(dclass);
        if (!Type.isRR(type) && type != Type.ANY) {
            throw new IllegalArgumentException("Cannot query for meta-types other than ANY");
        }
        this.name = name;
        this.type = type;
        this.dclass = dclass;
        this.resolver = org.xbill.DNS.Lookup.getDefaultResolver();
        this.searchPath = org.xbill.DNS.Lookup.getDefaultSearchPath();
        this.cache = org.xbill.DNS.Lookup.getDefaultCache(dclass);
    }

    public Lookup(Name name, int type) {
        this(name, type, DClass.IN);
    }

    public Lookup(String name, int type, int dclass) throws TextParseException {
        this(Name.fromString(name), type, dclass);
    }

    public Lookup(String name, int type) throws TextParseException {
        this(Name.fromString(name), type, DClass.IN);
    }

    public void setResolver(Resolver resolver) {
        this.resolver = resolver;
    }

    /**
     * A null cache means a fresh, private cache for this lookup only, so nothing cached earlier is
     * used.
     */
    public void setCache(Cache cache) {
        this.cache = cache == null ? new Cache(dclass) : cache;
    }

    public void setSearchPath(List<Name> domains) {
        if (domains == null) {
            searchPath = null;
            return;
        }
        List<Name> absolute = new ArrayList<>(domains.size());
        for (Name domain : domains) {
            try {
                absolute.add(Name.concatenate(domain, Name.root));
            } catch (NameTooLongException e) {
                // such a suffix can never be used
            }
        }
        searchPath = absolute;
    }

    public void setSearchPath(Name... domains) {
        setSearchPath(domains == null ? null : Arrays.asList(domains));
    }

    public void setSearchPath(String... domains) throws TextParseException {
        if (domains == null) {
            searchPath = null;
            return;
        }
        List<Name> names = new ArrayList<>(domains.length);
        for (String domain : domains) {
            names.add(Name.fromString(domain, Name.root));
        }
        setSearchPath(names);
    }

    /**
     * The number of CNAME/DNAME links followed before the lookup fails with "CNAME loop".
     */
    public void setmaxIterations(int maxIterations) {
        this.maxIterations = maxIterations;
    }

    private void reset() {
        iterations = 0;
        foundAlias = false;
        done = false;
        doneCurrent = false;
        aliases = null;
        answers = null;
        result = -1;
        error = null;
        nxdomain = false;
        badresponse = false;
        badresponseError = null;
        networkerror = false;
        timedout = false;
        nametoolong = false;
        referral = false;
        responseHeaders.clear();
        responseMessage = null;
        digOutput.setLength(0);
    }

    public Record[] run() {
        reset();
        if (name.isAbsolute()) {
            resolve(name, null);
        } else if (searchPath == null) {
            resolve(name, Name.root);
        } else {
            if (name.labels() > ndots) {
                resolve(name, Name.root);
            }
            if (done) {
                return answers;
            }
            for (Name suffix : searchPath) {
                resolve(name, suffix);
                if (done) {
                    return answers;
                } else if (foundAlias) {
                    break;
                }
            }
            if (!foundAlias && name.labels() <= ndots) {
                resolve(name, Name.root);
            }
        }
        if (!done) {
            if (badresponse) {
                result = TRY_AGAIN;
                error = badresponseError;
            } else if (timedout) {
                result = TRY_AGAIN;
                error = "timed out";
            } else if (networkerror) {
                result = TRY_AGAIN;
                error = "network error";
            } else if (nxdomain) {
                result = HOST_NOT_FOUND;
            } else if (referral) {
                result = UNRECOVERABLE;
                error = "referral";
            } else if (nametoolong) {
                result = UNRECOVERABLE;
                error = "name too long";
            }
            done = true;
        }
        return answers;
    }

    private void resolve(Name current, Name suffix) {
        doneCurrent = false;
        Name tname = current;
        if (suffix != null) {
            try {
                tname = Name.concatenate(current, suffix);
            } catch (NameTooLongException e) {
                nametoolong = true;
                return;
            }
        }
        lookup(tname);
    }

    private void lookup(Name current) {
        SetResponse sr = cache.lookupRecords(current, type, credibility);
        processResponse(current, sr);
        if (done || doneCurrent) {
            return;
        }

        Record question = Record.newRecord(current, type, dclass);
        Message query = Message.newQuery(question);
        Message response;
        long start = System.currentTimeMillis();
        try {
            response = resolver.send(query);
        } catch (IOException e) {
            digOutput.append(";; ").append(current).append(' ').append(Type.string(type))
                    .append(" : ").append(e.getMessage()).append("\n\n");
            if (isTimeout(e)) {
                timedout = true;
            } else {
                networkerror = true;
            }
            return;
        }
        recordResponse(query, response, System.currentTimeMillis() - start);

        int rcode = response.getHeader().getRcode();
        if (rcode != Rcode.NOERROR && rcode != Rcode.NXDOMAIN) {
            badresponse = true;
            badresponseError = Rcode.string(rcode);
            return;
        }
        if (!query.getQuestion().equals(response.getQuestion())) {
            badresponse = true;
            badresponseError = "response does not match query";
            return;
        }
        sr = cache.addMessage(response);
        if (sr == null) {
            sr = cache.lookupRecords(current, type, credibility);
        }
        processResponse(current, sr);
    }

    private static boolean isTimeout(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof InterruptedIOException || t instanceof TimeoutException
                    || (t.getMessage() != null && t.getMessage().toLowerCase().contains("timed out"))) {
                return true;
            }
        }
        return false;
    }

    private void recordResponse(Message query, Message response, long queryTime) {
        responseMessage = response;
        Record question = query.getQuestion();
        responseHeaders.put(question.getType() + "_" + question.getName().toString(), response.getHeader());
        digOutput.append(response.toString()).append('\n');
        digOutput.append(";; Query time: ").append(queryTime).append(" msec\n\n");
    }

    private void processResponse(Name current, SetResponse response) {
        if (response.isSuccessful()) {
            List<Record> records = new ArrayList<>();
            for (RRset set : response.answers()) {
                records.addAll(set.rrs());
            }
            result = SUCCESSFUL;
            answers = records.toArray(new Record[0]);
            done = true;
        } else if (response.isNXDOMAIN()) {
            nxdomain = true;
            doneCurrent = true;
            if (iterations > 0) {
                result = HOST_NOT_FOUND;
                done = true;
            }
        } else if (response.isNXRRSET()) {
            result = TYPE_NOT_FOUND;
            answers = null;
            done = true;
        } else if (response.isCNAME()) {
            CNAMERecord cname = response.getCNAME();
            follow(cname.getTarget(), current);
        } else if (response.isDNAME()) {
            DNAMERecord dname = response.getDNAME();
            try {
                follow(current.fromDNAME(dname), current);
            } catch (NameTooLongException e) {
                result = UNRECOVERABLE;
                error = "Invalid DNAME target";
                done = true;
            }
        } else if (response.isDelegation()) {
            referral = true;
        }
    }

    private void follow(Name target, Name oldName) {
        foundAlias = true;
        badresponse = false;
        networkerror = false;
        timedout = false;
        nxdomain = false;
        referral = false;
        iterations++;
        if (iterations >= maxIterations || target.equals(oldName)) {
            result = UNRECOVERABLE;
            error = "CNAME loop";
            done = true;
            return;
        }
        if (aliases == null) {
            aliases = new ArrayList<>();
        }
        aliases.add(oldName);
        lookup(target);
    }

    private void checkDone() {
        if (!done || result == -1) {
            throw new IllegalStateException("Lookup isn't done");
        }
    }

    public Record[] getAnswers() {
        checkDone();
        return answers;
    }

    public Name[] getAliases() {
        checkDone();
        return aliases == null ? NO_ALIASES : aliases.toArray(new Name[0]);
    }

    public int getResult() {
        checkDone();
        return result;
    }

    public String getErrorString() {
        checkDone();
        if (error != null) {
            return error;
        }
        switch (result) {
            case SUCCESSFUL:
                return "successful";
            case UNRECOVERABLE:
                return "unrecoverable error";
            case TRY_AGAIN:
                return "try again";
            case HOST_NOT_FOUND:
                return "host not found";
            case TYPE_NOT_FOUND:
                return "type not found";
            default:
                throw new IllegalStateException("unknown result");
        }
    }

    /**
     * The last response the resolver gave for this lookup, or null when no answer came back.
     */
    public Message getResponseMessage() {
        return responseMessage;
    }

    /**
     * Reads a header flag of the answer to the question (name, type); false when that question
     * was not answered.
     */
    public boolean getFlagFromAnswer(String lookupHost, int recordType, byte flag) {
        if (lookupHost == null || lookupHost.trim().isEmpty() || recordType < Type.A) {
            return false;
        }
        if (!lookupHost.endsWith(".")) {
            lookupHost = lookupHost + ".";
        }
        Header header = responseHeaders.get(recordType + "_" + lookupHost);
        return header != null && header.getFlag(flag);
    }

    /**
     * Every answer of the last run in dig's text form, each followed by its query time.
     */
    public String getDigOp() {
        return digOutput.toString();
    }
}
