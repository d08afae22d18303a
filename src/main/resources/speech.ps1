# Speech helper of Parla on Windows, started by desktop.Speech: it reports the installed voices,
# then answers each request "lang|slow|<Base64 of UTF-8 text>" with the spoken text as WAV data.
Add-Type -AssemblyName System.Speech
$synth = New-Object System.Speech.Synthesis.SpeechSynthesizer
$voices = @($synth.GetInstalledVoices() | Where-Object { $_.Enabled } | ForEach-Object { $_.VoiceInfo })
$out = [Console]::Out
function Send($line) { $out.WriteLine($line); $out.Flush() }

Send ("VOICES " + (($voices | ForEach-Object { $_.Culture.Name }) -join ","))
while ($true) {
    $line = [Console]::In.ReadLine()
    if ($line -eq $null -or $line -eq "EXIT") { break }
    try {
        $parts = $line.Split("|")
        $primary = $parts[0].Split("-")[0].ToLower()
        $voice = $voices | Where-Object { $_.Culture.Name.Split("-")[0].ToLower() -eq $primary } | Select-Object -First 1
        if ($voice -eq $null) { Send "NOVOICE"; continue }
        $text = [Text.Encoding]::UTF8.GetString([Convert]::FromBase64String($parts[2]))
        $synth.SelectVoice($voice.Name)
        $synth.Rate = if ($parts[1] -eq "1") { -4 } else { 0 }
        $stream = New-Object System.IO.MemoryStream
        $synth.SetOutputToWaveStream($stream)
        $synth.Speak($text)
        $synth.SetOutputToNull()
        Send ("WAV " + [Convert]::ToBase64String($stream.ToArray()))
    } catch {
        Send ("ERR " + ($_.Exception.Message -replace "\r?\n", " "))
    }
}
$synth.Dispose()
