package Dashboard;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the command in a child JVM, as a user does, in a git checkout whose origin
 * https://github.com/o/r.git is redirected to a local bare repo, against the stand-ins in stubs/.
 */
class trigerAutohealFileTest {
    private static final Path JAVA = Paths.get(System.getProperty("java.home"), "bin", "java");
    /**
     * Relative path used in the seed repo and in every clone; the first test reads it back from
     * the bare autoheal branch.
     */
    private static final String YML = "src/test/java/ObjectRepository.yml";

    /**
     * Static, so one folder is shared by all tests in the class and the bare repo and output files
     * live there.
     */
    @TempDir
    static Path tmp;
    /**
     * Set once in startGitHubApi and read by project and the tests; project needs port to write
     * config.json.
     */
    static Path bare;
    static Process api;
    static int port;

    @BeforeAll
    static void startGitHubApi() throws Exception {
        bare = tmp.resolve("remote.git");
        Path seed = tmp.resolve("seed");
        Files.createDirectories(seed.resolve("src/test/java/common"));
        Files.writeString(seed.resolve(YML), "login: '#id'\n");
        Files.writeString(seed.resolve("src/test/java/common/HtmlElement.json"), "{}\n");
        run(tmp, Map.of(), "git", "init", "-q", "--bare", bare.toString());
        run(seed, Map.of(), "git", "init", "-q", "-b", "main");
        run(seed, Map.of(), "git", "add", ".");
        run(seed, Map.of(), "git", "commit", "-q", "-m", "init");
        // Pushes the one seed commit to both main and autoheal, so a pull request from autoheal to
        // main is only possible after the command commits a change.
        run(seed, Map.of(), "git", "push", "-q", bare.toString(), "main", "main:autoheal");

        try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        api = new ProcessBuilder(JAVA.toString(), "stubs/GitHubApi.java", String.valueOf(port), bare.toString())
                .inheritIO().start();
        // Tries to connect up to 100 times, 200 ms apart, so about 20 seconds; the first
        // connection that succeeds ends setup.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException("GitHub API stand-in did not start");
    }

    @AfterAll
    static void stopGitHubApi() {
        api.destroy();
    }

    /** Clones the bare repo into a new folder laid out as the README says: engine, config.json, a healed file. */
    private static Path project(String name, String targetBranch) throws Exception {
        Path dir = tmp.resolve(name);
        // Clones only the autoheal branch as the checkout, which the config below names as
        // current_branch.
        run(tmp, Map.of(), "git", "clone", "-q", "-b", "autoheal", bare.toString(), dir.toString());
        run(dir, Map.of(), "git", "remote", "set-url", "origin", "https://github.com/o/r.git");
        // origin looks like GitHub, but this insteadOf rule in the clone's own config sends its
        // fetches and pushes to the bare repo.
        run(dir, Map.of(), "git", "config", "url." + bare + ".insteadOf", "https://github.com/o/r.git");
        Files.writeString(dir.resolve("config.json"), """
                {"github": {"base": "http://127.0.0.1:%d/repos/", "target_branch": "%s", "current_branch": "autoheal",
                  "repo": "o/r", "cicdFlag": false, "push_to_current_branch": true, "create_PR_to_target_branch": true}}
                """.formatted(port, targetBranch));
        Files.copy(Paths.get("stubs/linuxAlgoAI"), dir.resolve("linuxAlgoAI"));
        // Gives each clone a change named after the test, e.g. '#login-healed', so there is
        // something to commit and the pushed content can be told apart.
        Files.writeString(dir.resolve(YML), "login: '#login-" + name + "'\n");
        return dir;
    }

    private static String autoheal(Path dir, Map<String, String> env) throws Exception {
        // Reuses the test classpath and runs in dir, so config.json and linuxAlgoAI are looked up
        // in the clone.
        return run(dir, env, JAVA.toString(), "-cp", System.getProperty("java.class.path"), "Dashboard.trigerAutohealFile");
    }

    /** Runs a command with GITHUB_TOKEN, a git identity and no CI, plus env (a null value unsets); returns its output. */
    private static String run(Path dir, Map<String, String> env, String... command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
        Map<String, String> childEnv = pb.environment();
        // Removed by default so a run takes the non-CI path unless a test puts CI back through
        // env.
        childEnv.remove("CI");
        childEnv.put("GITHUB_TOKEN", "test-token");
        for (String who : List.of("AUTHOR", "COMMITTER")) {
            childEnv.put("GIT_" + who + "_NAME", "Autoheal Test");
            childEnv.put("GIT_" + who + "_EMAIL", "autoheal@example.com");
        }
        // Applied last so test values win; a null value unsets a variable, which is why the
        // no-token test uses a HashMap, as Map.of rejects nulls.
        env.forEach((key, value) -> {
            if (value == null) childEnv.remove(key); else childEnv.put(key, value);
        });
        // Output goes to a file, so a child that prints a lot never blocks on a pipe the test is
        // not reading while it waits.
        Path out = Files.createTempFile(tmp, "out", ".txt");
        Process p = pb.redirectOutput(out.toFile()).start();
        // Waits up to 60 seconds; the forced destroy afterwards kills a hung child, and the
        // assertion names the command that timed out.
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue(ended, String.join(" ", command));
        return Files.readString(out);
    }

    private static String commits(Path dir) throws Exception {
        // Commit count of HEAD in the clone, compared before and after a run to prove nothing was
        // committed.
        return run(dir, Map.of(), "git", "rev-list", "--count", "HEAD").trim();
    }

    @Test
    void healedFileIsPushedAndPullRequestOpened() throws Exception {
        Path dir = project("healed", "main");
        // Not a valid instant, so the Instant.parse below throws unless the command rewrote the
        // file with one.
        Files.writeString(dir.resolve("timestamp.txt"), "an earlier marker, longer than any instant");
        Path log = Paths.get("/tmp/algoQALog.log");
        // Deleted first so the last line read later can only come from this run.
        Files.deleteIfExists(log);

        String out = autoheal(dir, Map.of());

        assertTrue(out.contains("Autoheal Completed !!"), out);
        assertTrue(out.contains("Successfully committed to autoheal"), out);
        assertTrue(out.contains("PR created"), out);
        assertTrue(out.contains("http://127.0.0.1:" + port + "/o/r/pull/"), out);
        // Reads the file from the bare repo's autoheal branch, proving the commit was pushed and
        // not only made locally.
        assertEquals("login: '#login-healed'\n", run(dir, Map.of(), "git", "--git-dir", bare.toString(), "show", "autoheal:" + YML));
        Instant.parse(Files.readString(dir.resolve("timestamp.txt")));
        List<String> logged = Files.readAllLines(log);
        assertTrue(out.contains(logged.get(logged.size() - 1)), out);
    }

    @Test
    void engineOutputDoesNotBlockTheRun() throws Exception {
        Path dir = project("loud-engine", "main");
        // Writes 200000 lines to stdout and then to stderr; a run that lets either pipe fill
        // stalls and fails on run's 60-second limit.
        Files.writeString(dir.resolve("linuxAlgoAI"), "#!/bin/sh\nyes out | head -n 200000\nyes err | head -n 200000 >&2\n");

        String out = autoheal(dir, Map.of());

        assertTrue(out.contains("Autoheal Completed !!"), out);
    }

    @Test
    void ciRunKeepsTokenOutOfGitConfig() throws Exception {
        Path dir = project("ci", "main");
        // Points a token-bearing URL at the bare repo too, outside .git/config, so a run that puts the token there stays local.
        String out = autoheal(dir, Map.of("CI", "true", "GIT_CONFIG_COUNT", "1",
                "GIT_CONFIG_KEY_0", "url." + bare + ".insteadOf", "GIT_CONFIG_VALUE_0", "https://test-token@github.com/o/r.git"));

        assertTrue(out.contains("Successfully pushed to autoheal"), out);
        // The token must stay out of the clone's config file even though the push needed it.
        assertFalse(Files.readString(dir.resolve(".git/config")).contains("test-token"));
        // Asks git's credential machinery for github.com; the run must have left test-token
        // retrievable there.
        String credential = run(dir, Map.of(), "sh", "-c", "printf 'protocol=https\\nhost=github.com\\n\\n' | git credential fill");
        assertTrue(credential.contains("password=test-token"), credential);
    }

    @Test
    void failedEngineCommitsNothing() throws Exception {
        Path dir = project("failed", "main");
        String before = commits(dir);

        String out = autoheal(dir, Map.of("ALGOAI_EXIT", "3"));

        assertTrue(out.contains("Autoheal failed with exit code: 3"), out);
        assertEquals(before, commits(dir));
    }

    @Test
    void missingEngineAndConfigAreReported() throws Exception {
        Path dir = project("empty-folder", "main");
        // Both removed at once, so the config message must be printed and the run must still reach
        // the engine check.
        Files.delete(dir.resolve("linuxAlgoAI"));
        Files.delete(dir.resolve("config.json"));

        String out = autoheal(dir, Map.of());

        assertTrue(out.contains("config.json not found in working directory, using default values"), out);
        assertTrue(out.contains("linuxAlgoAI file not found: " + dir.resolve("linuxAlgoAI")), out);
    }

    @Test
    void missingTokenStopsBeforeAnyCommit() throws Exception {
        Path dir = project("no-token", "main");
        String before = commits(dir);
        Map<String, String> noToken = new HashMap<>();
        // A null value makes run unset GITHUB_TOKEN in the child.
        noToken.put("GITHUB_TOKEN", null);

        String out = autoheal(dir, noToken);

        assertTrue(out.contains("GITHUB_TOKEN environment variable not set"), out);
        assertEquals(before, commits(dir));
    }

    @Test
    void pullRequestToMissingTargetBranchReportsValidationFailure() throws Exception {
        Path dir = project("no-target", "release");

        String out = autoheal(dir, Map.of());

        assertTrue(out.contains("GitHub API Error (422)"), out);
        assertTrue(out.contains("Hint: Target branch might not exist"), out);
        assertFalse(out.contains("PR created"), out);
    }
}
