/* Stand-in for the ERP platform (kd.bos): loggers that write to standard error. */
package kd.bos.logging;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new StdErrLog(type.getName());
    }

    /** Fills "{}" placeholders in order; a trailing Throwable has its stack trace printed. */
    private static final class StdErrLog implements Log {

        private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String msg) {
            write("INFO", msg, new Object[0]);
        }

        @Override
        public void info(String format, Object... args) {
            write("INFO", format, args);
        }

        @Override
        public void warn(String format, Object... args) {
            write("WARN", format, args);
        }

        @Override
        public void debug(String format, Object... args) {
            write("DEBUG", format, args);
        }

        @Override
        public void error(Throwable t) {
            write("ERROR", String.valueOf(t), new Object[] {t});
        }

        @Override
        public void error(String format, Object... args) {
            write("ERROR", format, args);
        }

        private void write(String level, String format, Object[] args) {
            Object[] params = args == null ? new Object[0] : args;
            Throwable thrown = null;
            if (params.length > 0 && params[params.length - 1] instanceof Throwable) {
                thrown = (Throwable) params[params.length - 1];
                Object[] rest = new Object[params.length - 1];
                System.arraycopy(params, 0, rest, 0, rest.length);
                params = rest;
            }
            StringBuilder sb = new StringBuilder();
            String text = String.valueOf(format);
            int from = 0;
            int argIndex = 0;
            int at;
            while (argIndex < params.length && (at = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, at).append(params[argIndex++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            synchronized (System.err) {
                // Every level is printed, debug included, since this stub has no level threshold;
                // the platform's logger drops messages below its configured level.
                System.err.println(LocalDateTime.now().format(TIME) + " " + level + " [" + Thread.currentThread().getName()
                        + "] " + name + " - " + sb);
                if (thrown != null) {
                    thrown.printStackTrace(System.err);
                }
            }
        }
    }
}
