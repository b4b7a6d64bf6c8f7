/*
 * Keeps the SDK's own diagnostic log: the level methods add timestamped lines to a bounded
 * in-memory buffer, and flushLog() later writes that buffer to a file under a per-day directory.
 * Writing goes through checkOpen(), which moves to a new file when the day directory changes, the
 * file passes 4 MiB or no file is open. A new file gets a free numbered name near the process id
 * and is held with an exclusive lock, and it starts with a header whose first line marks it as
 * this log. A static buffer-only instance collects messages until the main instance opens its
 * first file and copies them in. Old files are deleted by the partition ring and by
 * removeDaysAgo(), but only if they start with that first line, are not locked and lie under a
 * fixed directory prefix.
 */
package com.duowan.sysop.hawk.metrics.client2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 *   打开日志文件时在文件头写入配置
 *   
 *
 */
public class InternalLog {
	/**
	 * SLF4J logger that error, info, warn and debug also pass to, whether or not this log is
	 * disabled.
	 */
	static final Logger log = LoggerFactory.getLogger(InternalLog.class);
	static final int pid = Utils.getPid();
	static final int MAX_FILE_PER_DIR = 32768;

	/**
	 * Roll-over limit of 4 MiB, checked against both the file length on disk and the characters
	 * counted in wlen.
	 */
	static final int MAX_FILE_SIZE = 4 * 1024 * 1024;
	static final int MAX_LOG_PARTITION = 4;
	static final int MAX_OPEN_PER_DAY = 10;
	/**
	 * Cap, in characters, on the text buffered between two flushLog() calls.
	 */
	static final int MAX_LOG_BUF_SIZE = 20 * 1024;

	static String lineseparator;
	/**
	 * Also checked by delete(File), which keeps any file that does not begin with exactly these
	 * UTF-8 bytes.
	 */
	static final String FIRST_LINE = "java metrics sdk log";
	static final long startuptime = System.currentTimeMillis();
	static volatile String appName, appVer;

	/**
	 * Instance with no directory: it never opens a file, and its buffer is copied into the first
	 * file that logger opens, after which this field is set to null.
	 */
	public static InternalLog temp;//not thread safe
	public static final InternalLog logger; static {
        String s = null;
        try { s = System.getProperty("line.separator");
        } catch (Exception ex) {}
        if (s == null) lineseparator = "\n";
        else lineseparator = s;

        temp = new InternalLog();
        logger = new InternalLog(Config.getConf());
    }

	public static final InternalLog get() {
	    return logger;
	}

	/**
	 * Returns the early buffer until temp is cleared, and the file-backed logger after that.
	 */
	public static final InternalLog temp() {
	    return temp == null ? logger : temp;
	}

	String fileName(int x) {
		return String.format("%d.METRICS_LOG", x);
	}

	/**
	 * Gives logdir, a slash, then the %tF date with its dashes removed, i.e. eight digits for
	 * year, month and day.
	 */
	String path(long date) {
		return String.format("%s/%s", logdir,
		        String.format("%tF", date).replace("-", ""));
	}

	/**
	 * A null directory makes getPathFile() return null, so suppressed() stops every open().
	 */
	InternalLog() {
        this("", null);
        logdir = null;
        disabled = false;
    }

	InternalLog(Config conf) {
		this(Config.LOG_TOPDIR, conf);
	}

	File logdirFile;
	String logdir;
	volatile boolean disabled;
	/**
	 * Set when free space under the day directory is below 1 GiB; recomputed only when the
	 * directory changes.
	 */
	boolean diskfull; // 免得总去问候磁盘空间的事
	/**
	 * Set only for the first three failures counted in throwcount, so after three failures
	 * suppressed() blocks opening for five minutes from the third.
	 */
	long lastThrowTime;
	int throwcount;
	Config conf;
	File f;
	FileLock flock;
	FileChannel fc;
	FileOutputStream fos;
	BufferedWriter w;
	/**
	 * Byte offset of the header's dashed line, where onException() writes the failure text; -1
	 * while no file is open.
	 */
	long second_line_pos;
	long wlen;
	File[] part;
	/**
	 * Total files opened by this instance. It picks the slot in part and is not reset when the day
	 * changes.
	 */
	int count;

	int opened;
	final int fileIdBegin;
	/**
	 * File ids tried in the current day; drives nextFileId() and is reset with opened when the
	 * directory changes.
	 */
	int filex;
    StringBuilder logbuf;
    boolean truncated;
    int internalLogLen;

	InternalLog(String dir, Config conf) {
		logdir = normalize(dir);
		this.conf = conf;
		second_line_pos = -1;
		fileIdBegin = initFileId(pid);
		part = new File[MAX_LOG_PARTITION + 1];//多一个用来标记
		logbuf = new StringBuilder(MAX_LOG_BUF_SIZE);
		disabled = false;
	}

	/**
	 * A pid from 1 to 32768 is used as it is, so pid 100 gives 100. A non-positive pid takes a
	 * random 0..32767, and a larger one is mixed with a fixed constant and reduced modulo 32768.
	 * Both then get one added, keeping the result in 1..32768.
	 */
	int initFileId(int x) {
		if ( x >= 1 && x <= MAX_FILE_PER_DIR) return x;

		if (x <= 0)
		    x = new Random(System.nanoTime()).nextInt(MAX_FILE_PER_DIR);
		
		if (x > MAX_FILE_PER_DIR) {
			x ^= 0x45a8;
			x &= 0x7fffffff;
			x = x % MAX_FILE_PER_DIR;
		}
		return x + 1;
	}

	/**
	 * Zigzag-maps the try count to 0, -1, 1, -2, 2... around fileIdBegin, so with a start of 100
	 * the ids are 100, 99, 101, 98. Results wrap into 1..32768: a start of 32768 with offset +1
	 * gives 1.
	 */
	int nextFileId() {
		int x = getAndIncrement();
		x = (x >> 1) ^ -(x & 1);
		x += fileIdBegin;
		if (x > MAX_FILE_PER_DIR) {
			x -= MAX_FILE_PER_DIR;
		}
		if (x <= 0) {
			x += MAX_FILE_PER_DIR;
		}
		return x;
	}

	int getAndIncrement() {
	    return filex++ % MAX_FILE_PER_DIR;
	}

	String normalize(String path) {
		File f = new File(path);
		return f.getPath();
	}

	/**
	 * Reuses the cached File while its path still matches today. Otherwise it returns a new File
	 * object, which needOpen() detects by identity.
	 */
	File getPathFile(long date) {
		if (logdir == null || "".equals(logdir)) {
			return null;
		}
		
		if (logdirFile == null || !logdirFile.getPath().equals(path(date))) {
		    return getPathFile0(date);
		}
		
		return logdirFile;
	}

	/**
	 * Returns null, after counting the failed operation, when the path exists but is not a
	 * directory or cannot be created.
	 */
	File getPathFile0(long date) {
	    File f =  new File(path(date));
        if (f.exists()) {
            if (f.isDirectory()) return f;
           stat("isDirectory");
        } else if (f.mkdirs()) {
            return f;
        } else {
            stat("mkdirs");
        }
        return null;
	}
	
	void checkDiskSpace() {
		if (disabled) return;
		File file = logdirFile;
		diskfull = file != null && file.getFreeSpace() < 1024 * 1024 * 1024;
	};

	/**
	 * Returns false when suppressed, when no name could be created or when no lock was obtained.
	 * On success it becomes the current file and takes a slot in the part ring.
	 */
	boolean open() throws IOException {
		File f = null;
		FileOutputStream fos = null;
		File parent = logdirFile;
		if (suppressed(parent)) {
			return false;
		}
		
		// createNewFile() lets only one creator win a given name; up to 1000 ids are tried.
		for (int i = 0; i < 1000; i++) {
				f = new File(parent, fileName(nextFileId()));
				if (f.createNewFile()) {
		            fos = new FileOutputStream(f);
					break;
				}
		}

		if (fos != null) {
            FileChannel fc = fos.getChannel();
            FileLock fileLock = null;
            try {
                // tryLock() yields null when another process holds a lock on the file, and then
                // the streams are closed and the file is not used.
                fileLock = fc.tryLock();
                if (fileLock == null) stat("tryLock");
            } catch (Exception ex) {
                stat(ex);
            }
            if (fileLock == null) {
                Utils.close(fc);
                Utils.close(fos);
                return false;
            }
            this.f = f;
            this.fos = fos;
            w = new BufferedWriter(new OutputStreamWriter(this.fos, "utf-8"));
            this.fc = fos.getChannel();
            flock = fileLock;
            part[count++ % part.length] = f;
            opened++;
            return true;
		}
		return false;
	}

	/**
	 * Blocks opening when there is no directory, the day's ids or opens are used up, three
	 * failures happened within the last 300000 ms, or the disk is nearly full. Once that window
	 * passes, the failure count is cleared.
	 */
	boolean suppressed(File dirfile) {
		if (dirfile == null || filex > MAX_FILE_PER_DIR
		        || opened >= MAX_OPEN_PER_DAY) {
			return true;
		}
		if (throwcount >= 3) {
			if (System.currentTimeMillis() < lastThrowTime + 300000) {
				return true;
			} else {
				throwcount = 0;
			}
		}
		return diskfull;
	}

	/**
	 * The truncated marker follows the text on its own line. Any exception goes to onException(),
	 * which closes the file as a failure.
	 */
	void write(String str, boolean truncated, boolean newline) {
		try {
			if ( checkOpen() && str != null && str.length() > 0) {
				w.write(str);
				if (truncated) {
					w.write(" ...(truncated)");
					w.newLine();
					// 15 marker characters plus one for the line break.
					wlen += 16;
				}
				if (newline) {
					w.newLine();
				}
				w.flush();
				wlen += str.length();
			}
		} catch (Exception ex) {
			onException(ex);
		}
	}

	/**
	 * Closes the current file normally before trying a new one; the return value tells whether a
	 * stream is open either way.
	 */
	boolean checkOpen() throws IOException {
		if (needOpen()) {
			close(true);
			if (open()) {
				onOpen();
			}
		}
		if (fos != null) {
			return true;
		}
		return false;
	}

	/**
	 * A different File object for the directory means a new day, or a directory that appeared or
	 * vanished; this resets the per-day counters and rechecks disk space. Otherwise a new file is
	 * needed when the current one is empty on disk (for example, deleted), over 4 MiB, or closed.
	 */
	boolean needOpen() {
		File parent = getPathFile(System.currentTimeMillis());
		if (parent != logdirFile) {
			logdirFile = parent;
			filex = 0;
			opened = 0;
	        throwcount = 0;
			checkDiskSpace();
			return true;
		} else {
			if ((f != null && (f.length() == 0 || f.length() > MAX_FILE_SIZE))
					|| wlen > MAX_FILE_SIZE) {
				return true;
			}
			if (fos == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the header, then copies temp's buffered text and clears temp.
	 */
	void onOpen() throws IOException {
		writeHeader();
		wlen = 1;
		if (temp != null) {
			w.write(temp.logbuf.toString());
			wlen += temp.logbuf.length();
			temp = null;
		}
		// File k sits in slot (k-1)%5, so slot k%5 holds file k-4. Opening the fifth file deletes
		// the first, which leaves four files from this instance on disk.
		if (count > MAX_LOG_PARTITION) {
			int i = count % part.length;
			File d = part[i];
			if (d != null && d != f) {
				delete(d);
				part[i] = null;
			}
		}
	}

	/**
	 * Overwrites the dashed header line in place with the exception text and then closes the file
	 * as a failure.
	 */
	void onException(Exception ex) {
		stat(ex);
		if (second_line_pos != -1 && fc != null) {
			try {
				String s = ex.getClass().getName() + " " + ex.getMessage();
				fc.write(ByteBuffer.wrap(s.getBytes("UTF-8")),
				        second_line_pos);
			} catch (Exception e) {
				stat(e);
			}
		}
		close(false);
	}

	void writeHeader() throws IOException {
		if (conf == null) {
			conf = Config.getConf();
		}
		w.write(FIRST_LINE);
		w.newLine();
		w.flush();
		// Taken after flushing, so the channel position is the byte length of the first line.
		second_line_pos = fc.position();
		w.write("---------------------------------------------------------------");
		w.newLine();
		w.flush();
		
		String[] nameVer = new String[2];
		getAppName(nameVer);

		w.write(String.format("startup=%tF %tT", startuptime, startuptime));
		w.newLine();
		w.write("message_protocol_version='x'");
		w.newLine();
		w.write("logid=180004");
		w.newLine();
		w.write(String.format("(pid,appname,appver)=(%d,%s,%s)",
		        pid, nameVer[0], nameVer[1]));
		w.newLine();
		if (conf != null) {
			w.write(String.format("(sdk_version,svn_revision)=(%d,%s)",
			        conf.sdk_version, conf.svn_revision));
			w.newLine();
			w.write(String.format("conn=%s:%d/%s",
			        conf.uplink.ip, conf.uplink.port, conf.uplink.isUseTcp() ? "tcp" : "udp"));
			w.newLine();
			w.write("host_id=" + conf.server_id);
			w.newLine();
			w.write("idc_id=" + conf.idc_id);
			w.newLine();
			w.write("area_id=" + conf.area_id);
			w.newLine();
			w.write("isp=" + conf.isplist);
			w.newLine();
		}
        w.write("--------------------------------");
        w.newLine();
        w.flush();
	}

	/**
	 * A normal close appends a closing marker; a failed close counts toward the five-minute
	 * suppression. Closing the channel releases the file lock, and every field is reset so
	 * needOpen() asks for a new file.
	 */
	void close(boolean normal) {
		if (normal) {
		    try {
                if (w != null)
                    w.write("(close normally)");
            } catch (Exception ex) {
                stat(ex);
            }
		} else {
			throwcount++;
			if (throwcount <= 3) {
				lastThrowTime = System.currentTimeMillis();
			}
		}
		Utils.flush(w);
		Utils.close(w);
		Utils.close(fc);
		Utils.close(fos);
		w = null;
		f = null;
        fos = null;
		fc = null;
		flock = null;
		second_line_pos = -1;
		wlen = 0;
		truncated = false;
	}

	/**
	 * Scans ids x to 32768 in one directory and deletes files modified before t. Every fifth id it
	 * checks a 5-second budget and returns the next id to resume from: a stop at 1000 returns
	 * 1001. A finished scan returns 32769.
	 */
	int delete(File dir, long t, int x) {
		File file;
		long start = System.currentTimeMillis();
		for (int i = x; i <= MAX_FILE_PER_DIR; i++) {
			file = new File(dir, fileName(i));
			if (file.exists()) {
				if (!file.isFile()) stat("isFile");
				else if (file.lastModified() < t) {
				    delete(file);
				}
			}
			if (i % 5 == 0 && (System.currentTimeMillis() - start) > 5000) {
			    return i + 1;
			}
		}
		return MAX_FILE_PER_DIR + 1;
	}

	/**
	 * Skips the file now being written. A shared tryLock() fails while another writer holds its
	 * exclusive lock, so files in use are kept. Any exception is counted, not thrown.
	 */
	void delete(File file) {
	    FileInputStream fis = null;
	    BufferedReader br = null;
	    FileChannel fc = null;
	    FileLock lock = null;
		try {
		    if (f != null && file.getPath().equals(f.getPath())) {
		        // 不删除当前正在写的文件
		        return;
		    }
		    
		    fis = new FileInputStream(file);
		    fc = fis.getChannel();
		    lock = fc.tryLock(0, Long.MAX_VALUE, true);
		    if (lock != null) {
		        byte[] expected = null, actual = null;
                try {
                    expected = FIRST_LINE.getBytes("utf-8");
                    byte[] buf = new byte[expected.length];
                    int readLen = fis.read(buf);
                    if (readLen == expected.length) {
                        actual = buf;
                    }
                } catch (Exception ex) {  }
                if (actual == null || !Arrays.equals(expected, actual)) {
                    stat("FIRST_LINE");
                } else {
                    // REALLY began to delete
                    if (!file.getCanonicalPath().startsWith("/data/yyms/yymp/metrics")) return;
                    if (file.delete()) {
                        loglog("LOG: remove " + file.getName());
                    }
                }
		    } else {
		        stat("tryLock");
		    }
			
		} catch (Exception ex) {
		    stat(ex);
		} finally {
            Utils.close(fc);
            Utils.close(br);
            Utils.close(fis);
        }
	}

	/**
	 * Guards logbuf and truncated between the logging threads and flushLog().
	 */
	Object lock = new Object();

	/**
	 * Buffer-only variant: the text goes to neither SLF4J nor the buffer while disabled.
	 */
	public void error1(String str) {
	    if (disabled) return;
        log(String.format("[%tT] E ", System.currentTimeMillis()), str);
	}

	public void info1(String str) {
	    if (disabled) return;
        log(String.format("[%tT] I ", System.currentTimeMillis()), str);
    }

    public void warn1(String str) {
        if (disabled) return;
        log(String.format("[%tT] W ", System.currentTimeMillis()), str);
    }

    /**
     * Drops the whole message and sets truncated when it would not fit. With 20000 characters
     * buffered, a 13-character prefix and a 500-character message total 20513, which is not below
     * 20480, so it is dropped; the line separator is not counted.
     */
    private void log(String ts, String str) {
        synchronized (lock) {
            if (str == null) str = "(null)";
            if ((ts.length() + str.length() + logbuf.length()) < MAX_LOG_BUF_SIZE) {
                logbuf.append(ts).append(str).append(lineseparator);
            } else {
                truncated = true;
            }
        }
    }

    /**
     * Buffered unless disabled, and passed to SLF4J in every case.
     */
    public void error(String str) {
        if (!disabled)
            log(String.format("[%tT] E ", System.currentTimeMillis()), str);
        log.error(str);
    }

    public void info(String str) {
        if (!disabled)
            log(String.format("[%tT] I ", System.currentTimeMillis()), str);
        log.info(str);
    }

    public void warn(String str) {
        if (!disabled)
            log(String.format("[%tT] W ", System.currentTimeMillis()), str);
        log.warn(str);
    }

    public void debug(String str) {
        if (!disabled)
        log(String.format("[%tT] D ", System.currentTimeMillis()), str);
        log.debug(str);
    }

    
    /**
     * Writes straight to the file. Once 1024 characters have been logged this way, further calls
     * are ignored until flushLog() resets the count.
     */
    void loglog(String str) {
        if (internalLogLen < 1024) {
            write(str, false, true);
            internalLogLen += str.length();
        }
    }
    
    /**
     * Takes a snapshot of the buffer and clears it under the lock, then writes outside it so file
     * I/O does not block logging threads. The snapshot is discarded when disabled.
     */
    void flushLog() {
        String log = null; boolean truncated = false;
        synchronized (lock) {
            log = logbuf.toString();
            logbuf.setLength(0);
            truncated = this.truncated;
            this.truncated = false; internalLogLen = 0;
        }
        if (log.length() > 0 && !disabled) {
            write(log, truncated, false);
        }
        // temp's buffer is kept until a file is open to take it (see onOpen).
        if (fos != null) temp = null;
    }
    
    /**
     * Disabling stops buffering, file writes and old-file removal; the SLF4J calls still happen.
     */
    void onoff(boolean on) {
        disabled = !on;
    }

    final long DAY = 86400000;
    /**
     * Next day directory to clean, starting 15 days (1296000000 ms) before construction.
     */
    long day2del = System.currentTimeMillis() - 1296000000;
    /**
     * File id to resume from in that directory when a previous call ran out of time.
     */
    int x2del = 1;

    /**
     * Walks day directories forward from day2del, but only those at least keepDays old, at most
     * 16-keepDays per call and within 5 seconds; with keepDays 7 that is up to nine. A fully
     * cleaned directory is removed and the walk moves to the next day with x2del back at 1. A
     * partly cleaned one stops the loop and keeps day2del and x2del, so the next call resumes at
     * the same file.
     */
    void removeDaysAgo(int keepDays) {
        if (disabled) return;
        long t = System.currentTimeMillis();
        for (int i = keepDays; 
                i <= 15 && (day2del <= t - keepDays * DAY) 
                && !(System.currentTimeMillis() - t > 5000); i++, x2del = 1, day2del += DAY) {
            File dir = new File(path(day2del));
            if (!dir.exists()) {
                continue;
            }
            if (!dir.isDirectory()) {
                stat("isDirectory");
                continue;
            }
            try {
                // A directory outside the fixed prefix ends the run without advancing day2del.
                if (!dir.getCanonicalPath().startsWith("/data/yyms/yymp/metrics")) return;
            } catch (IOException ignore) {
                return;
            }
            loglog("start remove dir " + dir.getName());
            x2del = delete(dir, t, x2del);
            if (x2del > MAX_FILE_PER_DIR) {
                if (dir.delete()) {
                    loglog(dir.getName() + " removed");
                } else {
                    stat("delete");
                }
            } else {
                break;
            }
        }
        // Only runs that last over 5 seconds add to removeDuration.
        if (System.currentTimeMillis() - t > 5000) {
            removeDuration += System.currentTimeMillis() - t;
            loglog("LOG: !!! it takes more than 5 second to delete log directory");
        }
    }

    static void setAppNameVer(String name, String ver) {
        appName = name; appVer = ver;
    }
    
    /**
     * Uses the config's name and version when its name is non-empty, else the values set through
     * setAppNameVer().
     */
    void getAppName(String[] nameVer) {
        if (conf != null && conf.appName != null && conf.appName.length() > 0) {
            nameVer[0] = conf.appName;
            nameVer[1] = conf.appVer;
        } else {
            nameVer[0] = InternalLog.appName;
            nameVer[1] = InternalLog.appVer;
        }
    }
    
    /**
     * Failure counters: methods is keyed by the failed operation's name, exceptions by the
     * exception's simple class name. The one-element arrays are incremented in place.
     */
    Map<String, int[]> methods = new HashMap<String, int[]>();
    Map<String, int[]> exceptions = new HashMap<String, int[]>();
    long removeDuration;
    
    void stat(Exception ex) {
        stat(exceptions, ex.getClass().getSimpleName());
    }

    void stat(String s) {
        stat(methods, s);
    }
    
    void stat(Map<String, int[]> stat, String s) {
        int[] v = stat.get(s);
        if (v == null)  stat.put(s, v = new int[1]);
        v[0]++;
    }
    
    /**
     * Zeroes the counts but keeps the keys.
     */
    void resetStats(Map<String, int[]> stat) {
        Set<String> keys = stat.keySet();
        for (String s : keys) {
            stat.get(s)[0] = 0;
        }
    }

    boolean isDiskFull() {
        return  diskfull;
    }
    /**
     * Reports zero unless the daily limit has been reached, so only exhausted counters show up.
     */
    int getFilex() { return filex < MAX_FILE_PER_DIR ? 0 : filex; }
    int getOpened() { return opened < MAX_OPEN_PER_DAY ? 0 : opened; }

}
