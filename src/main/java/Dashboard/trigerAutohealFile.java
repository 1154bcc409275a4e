/*
 * Runs a bundled auto-heal executable for the current OS and, after it exits with code zero,
 * commits two repository files to a configured branch and can open a GitHub pull request into a
 * target branch. A static initializer reads the branches, repository, API base and three flags
 * from config.json in the working directory once, and every later step reads those constants. main
 * picks the executable by os.name, copies it into the temp directory, runs it there and waits.
 * raisePullRequest then checks out and verifies the branch, writes a marker file, commits, resets
 * the remote, and optionally pushes and posts to the pulls endpoint. Git runs as child processes
 * whose output is drained by reader threads.
 */
package Dashboard;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.List;
import java.util.Map;

public class trigerAutohealFile {
    /**
     * Joined to REPO and "/pulls" with no separator added, so the configured base must end with
     * the slash that comes before the repository path.
     */
    private static final String GITHUB_API_BASE;
    private static final String TARGET_BRANCH;
    private static final String CURRENT_BRANCH;
    /**
     * Used both in the remote URL built by configureGitRemote and in the pulls API path.
     */
    private static final String REPO;
    /**
     * Checked only on the Windows path before raising a pull request.
     */
    private static final Boolean CICD;
    private static final Boolean PUSH_TO_CURRENT_BRANCH;
    private static final Boolean CREATE_PR_TO_TARGET_BRANCH;

    static {
        String apiBase = "";
        String targetBranch = "";
        String currentBranch = "";
        String repository = "";
        Boolean cicdFlag = false;
        Boolean push_to_current_branch = false;
        Boolean create_PR_to_target_branch = false;

        // Every key falls back to an empty string or false. The final fields are assigned after
        // this try, so values read before a failure are kept. For example, if cicdFlag holds the
        // string "true", the Boolean cast throws: the four strings read earlier stay set, the
        // three flags stay false, and the catch prints the message.
        try {
            Path configPath = Paths.get(System.getProperty("user.dir"), "config.json");
            ObjectMapper mapper = new ObjectMapper();

            if (Files.exists(configPath)) {
                try (InputStream in = Files.newInputStream(configPath)) {
                    // Parses the whole file as an untyped map, so nested objects become maps and
                    // JSON booleans become Boolean values, which the casts below rely on.
                    Map<String, Object> config = mapper.readValue(in, Map.class);
                    Map<String, Object> github = (Map<String, Object>) config.get("github");
                    
                    if (github != null) {
                        apiBase = (String) github.getOrDefault("base", apiBase);
                        targetBranch = (String) github.getOrDefault("target_branch", targetBranch);
                        currentBranch = (String) github.getOrDefault("current_branch", currentBranch);
                        repository = (String) github.getOrDefault("repo", repository);
                        cicdFlag = (Boolean) github.getOrDefault("cicdFlag", cicdFlag);
                        push_to_current_branch =(Boolean) github.getOrDefault("push_to_current_branch", push_to_current_branch);
                        create_PR_to_target_branch =(Boolean) github.getOrDefault("create_PR_to_target_branch", create_PR_to_target_branch);
                    }
                }
            } else {
                System.err.println("⚠️ config.json not found in working directory, using default values");
            }
        } catch (Exception e) {
            System.err.println("⚠️ Error loading config.json, using default values: " + e.getMessage());
        }

        GITHUB_API_BASE = apiBase;
        TARGET_BRANCH = targetBranch;
        CURRENT_BRANCH = currentBranch;
        REPO = repository;
        CICD = cicdFlag;
        PUSH_TO_CURRENT_BRANCH = push_to_current_branch;
        CREATE_PR_TO_TARGET_BRANCH = create_PR_to_target_branch;
    }

    public static void main() {
        String exeName = null;
        // An os.name containing neither "windows" nor "linux" matches no branch, so the method
        // returns without running anything.
        String os = System.getProperty("os.name").toLowerCase();

        if (os.contains("windows")) {
            exeName = "algoAI.exe";

            String tempDir = System.getProperty("java.io.tmpdir");
            String localAppData = System.getenv("LOCALAPPDATA");
            // The directory is resolved under LOCALAPPDATA and is deleted after the run, whatever
            // the exit code.
            String autoHealPath = Paths.get(localAppData, "AlgoAF", "AutoHeal").toString();

            // The executable is read as a classpath resource and copied to a real file, because a
            // process can only be started from a file on disk.
            try (InputStream in = trigerAutohealFile.class.getResourceAsStream("/" + exeName)) {
                if (in == null) {
                    System.err.println("Executable file not found in resources.");
                    return;
                }

                System.out.println("Autoheal Running...");

                Path tempExePath = Paths.get(tempDir, exeName);
                Files.copy(in, tempExePath, StandardCopyOption.REPLACE_EXISTING);

                ProcessBuilder pb = new ProcessBuilder(tempExePath.toString());
                pb.directory(new File(tempDir));
                // The engine's output is not shown, so it is discarded rather than left in a pipe
                // that fills and blocks the engine.
                pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
                Process p = pb.start();
                // Blocks until the engine exits. An interrupt while waiting goes to the catch,
                // which skips both the pull request and the cleanup below.
                int exitCode = p.waitFor();

                if (exitCode == 0) {
                    System.out.println("Autoheal Completed !!");
                    if(CICD){
                        raisePullRequest();
                    }
                } else {
                    System.err.println("Autoheal failed with exit code: " + exitCode);
                }

                // Runs after both a zero and a non-zero exit code, but not after an IOException or
                // InterruptedException.
                deleteDirectoryRecursively(new File(autoHealPath));

            } catch (IOException | InterruptedException e) {
                handleException(e);
            }

        } else if (os.contains("linux")) {
            // On Linux the executable is taken from the working directory, not from the classpath
            // resources.
            exeName = "linuxAlgoAI";
            String currentDir = System.getProperty("user.dir");
            Path exePath = Paths.get(currentDir, exeName);

            if (!Files.exists(exePath)) {
                System.err.println("linuxAlgoAI file not found: " + exePath);
                return;
            }

            try {
                String tempDir = System.getProperty("java.io.tmpdir");
                Path tempExePath = Paths.get(tempDir, exeName);
                Files.copy(exePath, tempExePath, StandardCopyOption.REPLACE_EXISTING);

                File exeFile = tempExePath.toFile();
                // If setExecutable reports failure, chmod is tried. Its exit code is not checked,
                // so a file that is still not executable shows up later as an IOException from
                // pb.start().
                if (!exeFile.setExecutable(true)) {
                    ProcessBuilder chmodPb = new ProcessBuilder("chmod", "+x", exeFile.getAbsolutePath());
                    chmodPb.start().waitFor();
                }

                ProcessBuilder pb = new ProcessBuilder(tempExePath.toString());
                pb.directory(new File(tempDir));
                // The engine's output is not shown (its log file is), so it is discarded rather than
                // left in a pipe that fills and blocks the engine.
                pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);

                // Uses a fixed /tmp path instead of java.io.tmpdir. Creating the file empty means
                // readAllLines below finds a file even if the engine wrote no log.
                Path logFilePath = Paths.get("/tmp", "algoQALog.log");
                if (!Files.exists(logFilePath)) {
                    Files.createFile(logFilePath);
                }

                Process p = pb.start();
                int exitCode = p.waitFor();

                // The log is echoed after the process ends, so it shows what this run logged.
                List<String> lines = Files.readAllLines(logFilePath);
                for (String line : lines) {
                    System.out.println(line);
                }

                if (exitCode == 0) {
                    System.out.println("Autoheal Completed !!");
                    // On this path a zero exit code leads to raisePullRequest without checking
                    // CICD.
                    raisePullRequest();
                } else {
                    System.err.println("Autoheal failed with exit code: " + exitCode);
                }

            } catch (IOException | InterruptedException e) {
                handleException(e);
            }
        }
    }

    /**
     * Order matters: the token is fetched first, so a missing token stops the flow before git is
     * touched. The checkout is verified before the commit, and the PR is posted only after the
     * commit. Any exception is caught and printed, so the caller never sees a failure.
     */
    public static void raisePullRequest() {
        try {
            String githubToken = getGitHubToken();
            validateGitEnvironment();
            createChangeMarker();

            // commitAndPushToCurrent rethrows, so a failed commit skips the PR. One such case is
            // when neither staged file changed and git commit exits non-zero.
            commitAndPushToCurrent("Automated commit before PR creation");

            if(CREATE_PR_TO_TARGET_BRANCH){
                if (createPRFromCurrentToTarget(githubToken)) {
                    System.out.println("✅ Successfully created PR from " + CURRENT_BRANCH + " to " + TARGET_BRANCH);
                } else {
                    System.err.println("❌ PR creation failed");
                }
            }
            
        } catch (Exception e) {
            handleError("🚨 Error in PR workflow", e);
        }
    }

    private static String getGitHubToken() {
        String token = System.getenv("GITHUB_TOKEN");
        // An empty value counts as unset.
        if (token == null || token.isEmpty()) {
            throw new IllegalStateException("GITHUB_TOKEN environment variable not set");
        }
        return token;
    }

    private static void validateGitEnvironment() throws IOException, InterruptedException {
        // A failed checkout throws from executeCommand before the branch check runs.
        executeCommand("git", "checkout",CURRENT_BRANCH);
        
        // rev-parse prints "HEAD" for a detached HEAD, which never equals a configured branch name
        // and so ends in the exception.
        String currentBranch = getCurrentBranchName();
        if (!CURRENT_BRANCH.equals(currentBranch)) {
            throw new IllegalStateException("Not on "+ CURRENT_BRANCH + " branch. Current branch: " + currentBranch);
        }
        
        // The remote is reconfigured here only if listing remotes fails; commitAndPushToCurrent
        // reconfigures it again anyway.
        try {
            executeCommand("git", "remote", "-v");
        } catch (Exception e) {
            configureGitRemote();
        }
    }

    private static void createChangeMarker() throws IOException {
        // Written relative to the working directory and overwritten on each run. It is not staged
        // by commitAndPushToCurrent.
        Files.write(
            Paths.get("timestamp.txt"),
            Instant.now().toString().getBytes(),
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING
        );
    }

    private static void commitAndPushToCurrent(String commitMessage) throws IOException, InterruptedException {
        try {
            // Only these two paths are staged, so other working-tree changes, including
            // timestamp.txt, stay out of the commit.
            executeCommand("git", "add", "src/test/java/ObjectRepository.yml");
            executeCommand("git", "add", "src/test/java/common/HtmlElement.json");
            executeCommand("git", "commit", "-m", commitMessage);

            System.out.println("✅ Successfully committed to " + CURRENT_BRANCH);
            
            // The origin URL is reset before the push, so the push goes to the repository named by
            // REPO.
            configureGitRemote();

            if(PUSH_TO_CURRENT_BRANCH){
                executeCommand("git", "push", "origin", CURRENT_BRANCH);
                System.out.println("✅ Successfully pushed to " + CURRENT_BRANCH);
            }
            
        } catch (Exception e) {
            handleError("❌ Failed to commit and push", e);
            // These diagnostics run git again. If one of them throws, that exception propagates in
            // place of the original.
            System.err.println("\n[DEBUG] Current branch: " + getCurrentBranchName());
            System.err.println("\n[DEBUG] Remote branches:");
            executeCommand("git", "branch", "-r");
            throw e;
        }
    }

    private static void configureGitRemote() throws IOException, InterruptedException {
        String repoUrl = "https://github.com/" + REPO + ".git";
        if (System.getenv("CI") != null) {
            // In CI the push authenticates through a credential helper that reads GITHUB_TOKEN from
            // the environment, so the token is neither stored in git config nor shown in a failed
            // command; elsewhere git's own credentials are used.
            executeCommand("git", "config", "credential.https://github.com.helper",
                    "!f() { echo username=x-access-token; echo \"password=$GITHUB_TOKEN\"; }; f");
        }
        // set-url changes an existing remote, so with no origin remote this command fails and
        // throws.
        executeCommand("git", "remote", "set-url", "origin", repoUrl);
    }

    private static boolean createPRFromCurrentToTarget(String githubToken) throws IOException {
        return createGitHubPR(CURRENT_BRANCH, githubToken);
    }

    /**
     * Restores the interrupt flag so code further up can still see that the thread was
     * interrupted.
     */
    private static void handleError(String message, Exception e) {
        System.err.println(message);
        e.printStackTrace();
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns only the first line of stdout. stderr is not read, and the exit code is ignored, so
     * a failed git call yields whatever that first line is, or null.
     */
    private static String getCurrentBranchName() throws IOException, InterruptedException {
        Process process = new ProcessBuilder("git", "rev-parse", "--abbrev-ref", "HEAD").start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            process.waitFor();
            return reader.readLine();
        }
    }

    /**
     * Two reader threads drain stdout and stderr while the process runs, so the child cannot block
     * on a full pipe. Joining them after waitFor means all output is printed before this method
     * returns or throws. A non-zero exit becomes an unchecked RuntimeException that names the
     * command.
     */
    private static void executeCommand(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).start();
        StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "OUTPUT");
        StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "ERROR");
        
        outputGobbler.start();
        errorGobbler.start();
        
        int exitCode = process.waitFor();
        outputGobbler.join();
        errorGobbler.join();
        
        if (exitCode != 0) {
            throw new RuntimeException("Command failed with exit code " + exitCode + ": " + 
                                    String.join(" ", command));
        }
    }

    private static boolean createGitHubPR(String branchName, String githubToken) throws IOException {
        String apiUrl = GITHUB_API_BASE + REPO + "/pulls";
        // With branchName "dev" and target "main", the title reads "Merge dev into main", with
        // head "dev" and base "main".
        String jsonPayload = String.format(
            "{\"title\":\"Merge %s into %s\", \"head\":\"%s\", \"base\":\"%s\", \"body\":\"Automated PR\"}", 
            branchName, TARGET_BRANCH, branchName, TARGET_BRANCH);
        
        HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "token " + githubToken);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/vnd.github.v3+json");
            conn.setDoOutput(true);
            
            try (OutputStream os = conn.getOutputStream()) {
                os.write(jsonPayload.getBytes("utf-8"));
            }
            
            int responseCode = conn.getResponseCode();
            
            // Only 201 Created counts as success; any other code, including other 2xx codes, goes
            // to the error reader.
            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                // PR was created successfully
                String prUrl = getPRUrlFromResponse(conn);
                System.out.println("✅ PR created: " + branchName + " → " + TARGET_BRANCH);
                System.out.println("🔗 PR URL: " + prUrl);
                return true;
            } else {
                handleGitHubError(conn, responseCode);
                return false;
            }
        } finally {
            conn.disconnect();
        }
    }

    private static void handleGitHubError(HttpURLConnection conn, int responseCode) throws IOException {
        System.err.println("❌ GitHub API Error (" + responseCode + ")");
        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream()))) {
            String line;
            while ((line = br.readLine()) != null) {
                System.err.println(line);
                // Matches only the compact form of the message, and prints the hint once for each
                // line that contains it.
                if (line.contains("\"message\":\"Validation Failed\"")) {
                    System.err.println("💡 Hint: Target branch might not exist or there are no changes to merge");
                }
            }
        }
    }

    private static String getPRUrlFromResponse(HttpURLConnection conn) throws IOException {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            // Find the html_url in the JSON response
            int urlStart = response.indexOf("\"html_url\":\"") + 12;
            int urlEnd = response.indexOf("\"", urlStart);
            return response.substring(urlStart, urlEnd);
        }
    }

    /**
     * A thread that copies one process stream line by line to stdout or stderr, depending on the
     * type label. It ends when the process closes the stream.
     */
    private static class StreamGobbler extends Thread {
        private final InputStream inputStream;
        private final String type;
        
        StreamGobbler(InputStream inputStream, String type) {
            this.inputStream = inputStream;
            this.type = type;
        }
        
        @Override
        public void run() {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if ("ERROR".equals(type)) {
                        System.err.println(line);
                    } else {
                        System.out.println(line);
                    }
                }
            } catch (IOException e) {
                System.err.println("Error reading " + type + " stream: " + e.getMessage());
            }
        }
    }

    /**
     * Prints only the message, unlike handleError, and also restores the interrupt flag.
     */
    private static void handleException(Exception e) {
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        System.err.println("Error: " + e.getMessage());
    }

    /**
     * Deletes depth first, because File.delete does not remove a non-empty directory. listFiles
     * returns null for a plain file or a missing path, so those cases reach the delete call
     * directly. Failed deletions are ignored.
     */
    private static void deleteDirectoryRecursively(File file) {
        File[] contents = file.listFiles();
        if (contents != null) {
            for (File f : contents) {
                deleteDirectoryRecursively(f);
            }
        }
        file.delete();
    }
}
